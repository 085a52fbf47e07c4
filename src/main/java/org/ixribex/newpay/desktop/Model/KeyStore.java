/*
 * One row of the wallet table: two addresses and a balance as observable properties, plus the
 * keystore path.
 */
package org.ixribex.newpay.desktop.Model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One row of the keystore table. A null path marks a monitored address, which has no keystore file.
 */
public class KeyStore {

    private final StringProperty fromAddress;
    private final StringProperty newAddress;
    /**
     * The path is a plain String, since it is set once and no cell binds to it.
     */
    private final String path;
    /**
     * The balance is a property so that a cell bound to it shows a new value as soon as it is set.
     */
    private final StringProperty balance;

    public KeyStore(String fromAddress, String newAddress, String path, String balance) {
        this.fromAddress = new SimpleStringProperty(fromAddress);
        this.newAddress = new SimpleStringProperty(newAddress);
        this.path = path;
        this.balance = new SimpleStringProperty(balance);
    }

    public StringProperty fromAddressProperty() {
        return fromAddress;
    }

    public StringProperty newAddressProperty() {
        return newAddress;
    }

    public StringProperty balanceProperty() {
        return balance;
    }

    public String getFromAddress() {
        return fromAddress.get();
    }

    public String getNewAddress() {
        return newAddress.get();
    }

    public String getPath() {
        return path;
    }
}
