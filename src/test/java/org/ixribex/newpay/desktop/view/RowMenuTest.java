/*
 * Tests the row menu: the QR code and clipboard copy in either address format, and password change
 * with its checks on the old password, length and confirmation. It also covers delete, which moves
 * a keystore into the backup folder and asks first when the account still holds a balance.
 * Monitored rows refuse change password and delete, with their own messages.
 */
package org.ixribex.newpay.desktop.view;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.jupiter.api.Test;
import org.web3j.crypto.CipherException;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The row menu's QR code, copy, change password and delete.
 */
class RowMenuTest extends AppTest {

    /**
     * Only keystore rows have a path, so this helper is for rows of keystore files.
     */
    private File file(String address) {
        return new File(row(index(address)).getPath());
    }

    /** The text of the QR image that the dialog shows. */
    private static String qrText() throws Exception {
        // The dialog's QR image is read back from target/test.jpg and decoded to its text.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(new File("target/test.jpg")))))).getText();
    }

    @Test
    void showQrCodeShowsTheAddressInTheChosenFormat() throws Exception {
        start(4);
        menu(0, "Show QR code");
        waitFor(() -> topText().contains("Address: " + row(0).getNewAddress()));
        assertEquals(row(0).getNewAddress(), qrText());
        press("OK");
        // The format preference is read when the menu entry runs, so the next QR shows the 0x form
        // without a restart.
        prefs.put("addressFormat", "Original address format");
        menu(0, "Show QR code");
        waitFor(() -> topText().contains("Address: " + row(0).getFromAddress()));
        assertEquals(row(0).getFromAddress(), qrText());
    }

    @Test
    void copyPutsTheAddressInTheChosenFormatOnTheClipboard() throws Exception {
        start(4);
        // Row 2 is a monitored address; copy works for it too, in NEW form by default.
        menu(2, "Copy");
        assertEquals(row(2).getNewAddress(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        assertEquals("The address has been copied.", text("#statusMessage"));
        prefs.put("addressFormat", "Original address format");
        menu(0, "Copy");
        assertEquals(row(0).getFromAddress(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    /**
     * The three password fields are, in order, the old password, the new one and its confirmation.
     */
    private void change(String old, String password, String confirmation) {
        fill(".password-field", 0, old);
        fill(".password-field", 1, password);
        fill(".password-field", 2, confirmation);
        press("OK");
    }

    @Test
    void changePasswordRewritesTheKeystoreWithTheNewPassword() throws Exception {
        start(4);
        File keystore = file(empty);
        byte[] before = Files.readAllBytes(keystore.toPath());
        menu(index(empty), "Change password");
        // The old password is checked first, then the length of at least 8 characters, then the
        // match.
        change("wrong password", "password22", "password22");
        alert("The old password is not correct.");
        change(PASSWORD, "short", "short");
        alert("The new password needs at least 8 characters.");
        change(PASSWORD, "password22", "password23");
        alert("The passwords do not match.");
        // No rejected attempt rewrote the file.
        assertArrayEquals(before, Files.readAllBytes(keystore.toPath()));

        change(PASSWORD, "password22", "password22");
        alert("The password has been changed.");
        // The same file now opens with the new password only, and still holds the same address.
        assertEquals(empty, open(keystore, "password22").getAddress());
        assertThrows(CipherException.class, () -> open(keystore, PASSWORD));

        // Row 2 is monitored, so it has no keystore to rewrite.
        menu(2, "Change password");
        alert("A monitored address has no password to change.");
    }

    @Test
    void deleteMovesTheKeystoreIntoBackupAndAsksWhenItHoldsABalance() throws Exception {
        start(4);
        File emptyFile = file(empty);
        // An empty account is deleted without being asked first.
        menu(index(empty), "Delete");
        alert("The keystore has been moved into backup.");
        waitFor(() -> main.getKeyStores().size() == 3);
        // The file is moved into a backup folder inside the wallet folder, not removed.
        assertTrue(new File(wallet, "backup/" + emptyFile.getName()).exists());
        assertFalse(emptyFile.exists());

        File fundedFile = file(funded);
        menu(index(funded), "Delete");
        // A funded account asks first, and Cancel leaves its file in place.
        waitFor(() -> topText().contains("This account still has a balance. Delete it?"));
        press("Cancel");
        assertTrue(fundedFile.exists());
        menu(index(funded), "Delete");
        // The first alert presses OK on the question, and the second waits for the result.
        alert("This account still has a balance. Delete it?");
        alert("The keystore has been moved into backup.");
        waitFor(() -> main.getKeyStores().size() == 2);
        assertTrue(new File(wallet, "backup/" + fundedFile.getName()).exists());

        // With both keystores gone, row 0 is now a monitored address.
        menu(0, "Delete");
        alert("A monitored address is removed in the address monitor.");
    }
}
