/*
 * Drives the pay and transfer-all dialogs from the funded keystore's row menu. It checks each
 * input error in turn, then that the right amount arrives and that the paid row's balance and
 * colour update.
 */
package org.ixribex.newpay.desktop.view;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Pay and transfer all, from the row menu.
 */
class PayTest extends AppTest {

    /**
     * The password is filled last, then OK is pressed; a blank argument leaves that field empty.
     */
    private void send(String to, String value, String password) {
        fill("#toAddressTextField", 0, to);
        fill("#valueTextField", 0, value);
        fill("#passwordField", 0, password);
        press("OK");
    }

    @Test
    void payFromTheRowMenuSendsTheValueAndRefusesWrongInput() throws Exception {
        start(4);
        BigInteger before = balance(empty);
        menu(index(funded), "Pay");
        // The errors are checked one at a time, each with the other fields valid.
        send(empty, "1.5", "");
        alert("The password is empty.");
        send("", "1.5", PASSWORD);
        alert("The to-address is empty.");
        send("1x" + empty.substring(2), "1.5", PASSWORD);
        alert("The address must start with 0x or NEW.");
        send(empty, "", PASSWORD);
        alert("Failed to pay.\nempty String.");
        send(empty, "1.5", "wrong password");
        alert("Invalid password provided");
        // After the errors, the dialog is still the one showing, with its single value field.
        assertEquals(1, from(top()).lookup("#valueTextField").queryAll().size());
        // No rejected attempt moved any ether.
        assertEquals(before, balance(empty));

        send(empty, "1.5", PASSWORD);
        alert("Paid.");
        assertEquals(before.add(ether("1.5")), balance(empty));
        // The recipient's row balance refreshes on its own after payment, and its row is
        // highlighted.
        waitFor(() -> row(index(empty)).balanceProperty().get().equals("1.500000"));
        assertTrue(tableRow(index(empty)).getStyle().contains("#7fe0ae"));

        menu(index(funded), "Pay");
        // A NEW-form to-address is accepted, and all 18 decimals arrive.
        send(row(index(empty)).getNewAddress(), "0.123456789123456789", PASSWORD);
        alert("Paid.");
        assertEquals(before.add(ether("1.623456789123456789")), balance(empty));
    }

    @Test
    void transferAllFromItsOwnMenuEntrySendsTheValue() throws Exception {
        start(4);
        BigInteger before = balance(empty);
        // This menu entry's text is in Chinese, even with English as the locale.
        menu(index(funded), "由此账号全部转出");
        send(empty, "0.25", PASSWORD);
        alert("Paid.");
        assertEquals(before.add(ether("0.25")), balance(empty));
    }
}
