/*
 * Drives batch pay through its dialog from the funded keystore's row. The tests check the per-line
 * validation, the summary shown before sending, the refusal when the balance is short, and the
 * balances and log after sending. They also check that a line the node rejects stops the run.
 */
package org.ixribex.newpay.desktop.view;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;

import javafx.scene.control.Button;

import org.ixribex.newpay.desktop.Utils.AddressUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Batch pay, from the row menu.
 */
class BatchPayTest extends AppTest {

    /**
     * Each call fills the lines and the password and then presses OK, so one helper covers both
     * the rejected and the accepted rounds.
     */
    private void batch(String lines) {
        fill(".text-area", 0, lines);
        fill("#passwordField", 0, PASSWORD);
        press("OK");
    }

    @Test
    void batchPaySendsEveryLineAfterTheConfirmation() throws Exception {
        start(4);
        String second = AddressUtil.ethAddress2NewAddress(accounts.get(3), "1007");
        String third = AddressUtil.ethAddress2NewAddress(accounts.get(4), "1007");
        BigInteger[] before = {balance(empty), balance(accounts.get(3)), balance(accounts.get(4))};
        menu(index(funded), "Batch pay");

        // Three faults, one per line: no comma, an address of chain 1008 instead of 1007, and a
        // zero value.
        batch("abc\n" + AddressUtil.ethAddress2NewAddress(accounts.get(3), "1008") + ",1\n" + empty + ",0");
        // Every faulty line is reported together, numbered by its line.
        alert("Line 1: write address,value\nLine 2: the address is not of this chain.\nLine 3: The value must be above zero.");
        // 100 ether is more than the 10 ether that the keystore holds, so the summary disables OK.
        batch(empty + ",100");
        waitFor(() -> topText().contains("The balance does not cover them."));
        assertTrue(from(top()).lookup("OK").queryAs(Button.class).isDisabled());
        press("Cancel");
        // Cancelling after the summary sends nothing.
        assertEquals(before[0], balance(empty));

        batch(empty + ",1\n" + second + ",0.5\n" + third + ",0.123456789123456789");
        // The total is 1 + 0.5 + 0.123456789123456789, with all 18 decimals kept. The fee is shown
        // with eight decimals.
        waitFor(() -> topText().contains("Transfers: 3\nTotal: 1.623456789123456789\nFee: 0.00012600\nThe balance covers them."));
        press("OK");
        alert("All transfers succeeded.");
        assertEquals(before[0].add(ether("1")), balance(empty));
        assertEquals(before[1].add(ether("0.5")), balance(accounts.get(3)));
        assertEquals(before[2].add(ether("0.123456789123456789")), balance(accounts.get(4)));
        // The run is also written to a log file under target, with each transfer headed by its
        // index and the count.
        String log = Files.readString(new File("target/NewPayDesktop_log.txt").toPath());
        assertTrue(log.contains("*3*/3\nTo: " + third + "\nValue: 0.123456789123456789\nSucceeded"), log);
        assertTrue(log.contains("Batch pay : operation is complete"), log);
    }

    @Test
    void batchPayStopsAtALineTheNodeRefuses() throws Exception {
        start(4);
        BigInteger before = balance(empty);
        // 'g' is not a hex digit, so the node rejects this address.
        String wrong = "0x" + "g".repeat(40);
        menu(index(funded), "Batch pay");
        batch(wrong + ",1\n" + empty + ",1");
        waitFor(() -> topText().contains("Transfers: 2"));
        // Even while the balance covers the lines, OK stays disabled when a line cannot be priced.
        assertTrue(from(top()).lookup("OK").queryAs(Button.class).isDisabled());
        press("Cancel");
        alert("Value must be in format");

        // With the bad line second, the first transfer goes through before the run stops, which
        // the balance check below shows.
        batch(empty + ",1\n" + wrong + ",1");
        waitFor(() -> topText().contains("The balance covers them."));
        press("OK");
        alert("The operation stopped on an error.");
        alert("Value must be in format");
        assertEquals(before.add(ether("1")), balance(empty));
    }
}
