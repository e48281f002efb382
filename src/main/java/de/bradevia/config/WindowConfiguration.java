/*
 * Stores the main window's size, maximized state and position, with defaults of 800 by 600,
 * maximized, at the origin.
 */
package de.bradevia.config;

import java.awt.Dimension;
import java.awt.Point;

import net.jakobmagiera.persistence.Persistent;

public class WindowConfiguration implements Persistent {
    private Dimension size = new Dimension(800, 600);

    private boolean maximized = true;

    private Point location = new Point(0, 0);
    
    /**
     * Returns the stored mutable Dimension itself, so changing it alters this configuration; the
     * same holds for getLocation.
     */
    public Dimension getSize() {
        return size;
    }

    public void setSize(Dimension size) {
        this.size = size;
    }

    public boolean isMaximized() {
        return maximized;
    }

    public void setMaximized(boolean maximized) {
        this.maximized = maximized;
    }

    public Point getLocation() {
        return location;
    }

    public void setLocation(Point location) {
        this.location = location;
    }
}
