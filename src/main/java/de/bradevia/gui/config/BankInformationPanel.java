/*
 * Shows six text fields for a BankInformation object: account holder, account number, bank code,
 * bank name, BIC and IBAN, each prefilled from its getter. A document listener on every field
 * passes the new text to the matching setter, so the object changes as the user types and there is
 * no separate save step. The fields are then placed in a form with a label and an input on each
 * row.
 */
package de.bradevia.gui.config;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.config.BankInformation;
import de.bradevia.gui.UpdaterDocumentListener;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class BankInformationPanel extends JPanel {
    BankInformationPanel(final BankInformation bankinfo) {
    	// Every field follows the same pattern: its initial text comes from the getter, and the
    	// listener's updateOccured writes changed text back through the setter. A new field needs
    	// both parts.
    	JTextField accountHolderField = new JTextField(bankinfo.getAccountholder());
    	(accountHolderField.getDocument()).addDocumentListener(new UpdaterDocumentListener() {
			
			@Override
			protected void updateOccured(String newValue) {
				bankinfo.setAccountholder(newValue);
			}
			
		});
    	
    	JTextField accountNumberField = new JTextField(bankinfo.getAccountnumber());
    	(accountNumberField.getDocument()).addDocumentListener(new UpdaterDocumentListener() {
			
			@Override
			protected void updateOccured(String newValue) {
				bankinfo.setAccountnumber(newValue);
			}
			
		});
    	
    	JTextField bankNameField = new JTextField(bankinfo.getBankname());
    	(bankNameField.getDocument()).addDocumentListener(new UpdaterDocumentListener() {
			
			@Override
			protected void updateOccured(String newValue) {
				bankinfo.setBankname(newValue);
			}
			
		});
    	
    	JTextField BLZ = new JTextField(bankinfo.getBlz());
    	(BLZ.getDocument()).addDocumentListener(new UpdaterDocumentListener() {
			
			@Override
			protected void updateOccured(String newValue) {
				bankinfo.setBlz(newValue);
			}
			
		});        	
    	
    	JTextField BIC = new JTextField(bankinfo.getBic());
    	(BIC.getDocument()).addDocumentListener(new UpdaterDocumentListener() {
			
			@Override
			protected void updateOccured(String newValue) {
				bankinfo.setBic(newValue);
			}
			
		});        	
    	
    	JTextField IBAN = new JTextField(bankinfo.getIban());
    	(IBAN.getDocument()).addDocumentListener(new UpdaterDocumentListener() {
			
			@Override
			protected void updateOccured(String newValue) {
				bankinfo.setIban(newValue);
			}
			
		});                   	
    	
        // build the layout
        FormLayout layout = new FormLayout("pref, 7dlu, 120dlu", // horizontal units
                "pref, 7dlu, pref, 7dlu, pref, 7dlu, pref, 7dlu, pref, 7dlu, pref"); // vertical units

        // The builder lays the form out on this panel itself, so the form becomes the panel's
        // content.
        DefaultFormBuilder bankdata = new DefaultFormBuilder(layout, this);
        CellConstraints cc = new CellConstraints();

        // Content goes in the odd rows 1, 3, 5, 7, 9 and 11 and the even rows are 7dlu gaps, so
        // row advances by two, from 1 for the holder to 11 for the IBAN. Labels sit in column 1
        // and inputs in column 3, past the gap column.
        int row=1;
        
        bankdata.addTitle("Kontoinhaber", cc.rc(row, 1));
        bankdata.add(accountHolderField, cc.rc(row, 3));
        
        row+=2;
        
        bankdata.addTitle("Kontonummer", cc.rc(row, 1));
        bankdata.add(accountNumberField, cc.rc(row, 3));
        
        row+=2;

        // The order on screen follows these add calls, not the order in which the fields were
        // created, so the bank code appears above the bank name.
        bankdata.addTitle("Bankleitzahl", cc.rc(row, 1));
        bankdata.add(BLZ, cc.rc(row, 3));
        
        row+=2;

        bankdata.addTitle("Bankname", cc.rc(row, 1));
        bankdata.add(bankNameField, cc.rc(row, 3));
 
        row+=2;

        bankdata.addTitle("BIC", cc.rc(row, 1));
        bankdata.add(BIC, cc.rc(row, 3));
        
        row+=2;

        
        bankdata.addTitle("IBAN", cc.rc(row, 1));
        bankdata.add(IBAN, cc.rc(row, 3));
     }    
}
