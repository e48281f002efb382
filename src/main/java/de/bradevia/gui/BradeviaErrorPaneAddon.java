package de.bradevia.gui;

import org.jdesktop.swingx.plaf.ComponentAddon;
import org.jdesktop.swingx.plaf.DefaultsList;
import org.jdesktop.swingx.plaf.ErrorPaneAddon;
import org.jdesktop.swingx.plaf.LookAndFeelAddons;

public class BradeviaErrorPaneAddon extends ErrorPaneAddon implements
                                                          ComponentAddon {

    /*
     * (non-Javadoc)
     * 
     * @see org.jdesktop.swingx.plaf.ErrorPaneAddon#addBasicDefaults(org.jdesktop.swingx.plaf.LookAndFeelAddons,
     *      org.jdesktop.swingx.plaf.DefaultsList)
     */
    @Override
	protected void addBasicDefaults(LookAndFeelAddons addon,
                                    DefaultsList defaults) {
        super.addBasicDefaults(addon, defaults);
        // Added after super, so it replaces the basic ErrorPaneUI entry. The class is given by
        // name, so this string must match BradeviaErrorPaneUI's fully qualified name.
        defaults.add("ErrorPaneUI",
                "de.bradevia.gui.BradeviaErrorPaneUI");
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.jdesktop.swingx.plaf.ErrorPaneAddon#addMacDefaults(org.jdesktop.swingx.plaf.LookAndFeelAddons,
     *      org.jdesktop.swingx.plaf.DefaultsList)
     */
    protected void addMacDefaults(LookAndFeelAddons addon, DefaultsList defaults) {
        // Mac look and feels get the basic defaults, not the Mac ones, plus the same UI class.
        super.addBasicDefaults(addon, defaults);
        // replace the base class default
        defaults.add("ErrorPaneUI",
                "de.bradevia.gui.BradeviaErrorPaneUI");
    }
}
