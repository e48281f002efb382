/*
 * Holds a user's contact and bank details: email, postal address, bank information and telephone
 * number. The address object is created once and changed in place through getAddress, while bank
 * information and telephone number get built-in defaults whenever they are read as null.
 */
package de.bradevia.config;

import de.bradevia.model.Address;
import de.bradevia.model.EmailAddress;
import de.bradevia.model.TelephoneNumber;

import net.jakobmagiera.lang.reflection.ModelHelper;
import net.jakobmagiera.persistence.Persistent;

public class UserConfiguration implements Persistent {
    private EmailAddress email;
    private final Address address = new Address();
    private BankInformation bankinformation;
    private TelephoneNumber telephoneNumber;

    /**
     * The name is stored inside the address rather than in a field of its own, and bank data
     * exists as soon as the object is built.
     */
    public UserConfiguration(String name, EmailAddress email) {
        address.setName(name);
        this.email = email;
        initBankInformation();
    }

    private void initBankInformation() {
        //Testfall Konto
        if (bankinformation == null) {
            bankinformation = new BankInformation("12345678", "Auctoberbank", "1234567890", "Auc Bradevia");
            bankinformation.setBic("ABCDEFGH");
            bankinformation.setIban("XY430458940385");
        }
    }

    public EmailAddress getEmail() {
        return email;
    }

    public void setEmail(EmailAddress email) {
        this.email = email;
    }

    public Address getAddress() {
        return address;
    }

    public BankInformation getBankinformation() {
        // Because the default is rebuilt on read, calling setBankinformation(null) and then this
        // getter returns a fresh default instead of null.
        initBankInformation();
        return bankinformation;
    }

    public void setBankinformation(BankInformation bankinformation) {
        this.bankinformation = bankinformation;
    }

    @Override
    public boolean equals(Object obj) {
        return ModelHelper.equals(this, obj);
    }

    public TelephoneNumber getTelephoneNumber() {
        // Same lazy default as the bank data, so a null set here is replaced on the next read.
        if (telephoneNumber == null) {
            telephoneNumber = new TelephoneNumber("+49 30 876 543 210");
        }
        return telephoneNumber;
    }

    public void setTelephoneNumber(TelephoneNumber telephoneNumber) {
        this.telephoneNumber = telephoneNumber;
    }
}
