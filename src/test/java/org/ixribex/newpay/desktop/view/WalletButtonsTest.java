/*
 * Exercises each button of the main window through the running app: choosing the wallet folder,
 * creating and importing keystores, switching the address format, opening the folder and the about
 * page, switching language, monitoring addresses and showing the log. Every test starts the app,
 * clicks a button and drives the dialog it opens. It then checks three things: the alert text, the
 * table read through row and cell, and what ends up on disk or in the preferences. Keystore files
 * are recognised by their UTC-- prefix in the wallet folder.
 */
package org.ixribex.newpay.desktop.view;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.paint.Color;

import org.ixribex.newpay.desktop.Utils.AddressUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The main window's buttons.
 */
class WalletButtonsTest extends AppTest {

    /**
     * Joins the UTC-- names with commas, so a before-and-after snapshot can be compared with
     * equals or searched with contains.
     */
    private String keystoreFiles() {
        return String.join(",", wallet.list((dir, name) -> name.startsWith("UTC--")));
    }

    @Test
    void setWalletPathSavesTheChosenFolderAndLoadsIt() throws Exception {
        File home = home();
        String address = keystore(home);
        start(4);
        clickOn("#setWalletPathButton");
        chooseInHome(false);
        waitFor(() -> main.getKeyStores().size() == 1 && text("#statusMessage").equals("Wallet loaded"));
        // The absolute path of the chosen folder is the value stored under walletPath, and the one
        // keystore in it becomes the only row.
        assertEquals(home.getAbsolutePath(), prefs.get("walletPath", null));
        assertEquals(address, row(0).getFromAddress());
    }

    @Test
    void createKeystoreWritesAKeystoreThatOpensWithThePassword() throws Exception {
        start(4);
        String before = keystoreFiles();
        clickOn("#createKeyStoreButton");
        // Index 0 is the password and index 1 the confirmation. A five-character password and then
        // a mismatched pair are both rejected before any file is written, as the unchanged
        // snapshot below shows.
        fill(".password-field", 0, "short");
        fill(".password-field", 1, "short");
        press("OK");
        alert("The password needs at least 8 characters.");
        fill(".password-field", 0, "password12");
        fill(".password-field", 1, "password13");
        press("OK");
        alert("The passwords do not match.");
        assertEquals(before, keystoreFiles());

        fill(".password-field", 1, "password12");
        press("OK");
        alert("The keystore has been created.");
        waitFor(() -> main.getKeyStores().size() == 5);
        // The new keystore is the only UTC-- name missing from the earlier snapshot, and opening
        // it with the password must give the fifth row's address.
        File[] created = wallet.listFiles((dir, name) -> name.startsWith("UTC--") && !before.contains(name));
        assertEquals(1, created.length);
        assertEquals(row(4).getFromAddress(), open(created[0], "password12").getAddress());

        // Without a walletPath preference the file cannot be written, so an alert appears and the
        // row count stays at five.
        prefs.remove("walletPath");
        clickOn("#createKeyStoreButton");
        fill(".password-field", 0, "password12");
        fill(".password-field", 1, "password12");
        press("OK");
        alert("Failed to create the file.");
        assertEquals(5, main.getKeyStores().size());
    }

    @Test
    void importKeystoreCopiesAKeystoreAndRefusesOtherFiles() throws Exception {
        // The keystore is made in a separate temporary folder under target, so it is not yet in
        // the wallet when its copy is imported from home.
        File other = Files.createTempDirectory(new File("target").toPath().toAbsolutePath(), "other").toFile();
        String address = keystore(other);
        File keystore = other.listFiles()[0];
        start(4);

        Files.copy(keystore.toPath(), new File(home(), "mykey.json").toPath());
        clickOn("#importKeystoreButton");
        chooseInHome(true);
        alert("The keystore has been imported.");
        waitFor(() -> main.getKeyStores().size() == 5);
        // The imported copy is renamed to a UTC-- name ending in the address without its 0x
        // prefix.
        assertTrue(keystoreFiles().contains("--" + address.substring(2) + ".json"), keystoreFiles());

        Files.writeString(new File(home(), "notes.txt").toPath(), "hello");
        clickOn("#importKeystoreButton");
        chooseInHome(true);
        alert("The file is not a JSON file.");

        Files.writeString(new File(home(), "other.json").toPath(), "{\"id\":1}");
        clickOn("#importKeystoreButton");
        chooseInHome(true);
        alert("The file is not a keystore file.");

        // A file already in the wallet is copied into home, so importing it must be detected as a
        // duplicate.
        String utc = wallet.list((dir, name) -> name.startsWith("UTC--"))[0];
        Files.copy(new File(wallet, utc).toPath(), new File(home(), utc).toPath());
        clickOn("#importKeystoreButton");
        chooseInHome(true);
        alert("This keystore file is already in the wallet folder.");
        // Only the first import added a file, so the three rejected files leave the UTC-- count at
        // three.
        assertEquals(3, wallet.list((dir, name) -> name.startsWith("UTC--")).length);
    }

    @Test
    void setAddressFormatSwitchesTheAddressColumn() throws Exception {
        start(4);
        assertEquals(row(0).getNewAddress(), cell(0).getText());
        clickOn("#setAddressFormatButton");
        clickOn("Original format (0x...)");
        press("OK");
        assertEquals(row(0).getFromAddress(), cell(0).getText());
        clickOn("#setAddressFormatButton");
        clickOn("New format (NEW...)");
        press("OK");
        assertEquals(row(0).getNewAddress(), cell(0).getText());
    }

    @Test
    void showWalletFolderAndAboutRunTheFileManagerAndTheBrowser() throws Exception {
        // The file manager and browser commands write each call as a line to the file named by
        // STUBS_LOG. The file is deleted first so that both lines come from this test.
        Path log = new File(System.getenv("STUBS_LOG")).toPath();
        Files.deleteIfExists(log);
        start(4);
        clickOn("#showWalletDirButton");
        clickOn("#aboutNewPayButton");
        // read returns an empty string while the file is missing, so this poll does not throw
        // before the commands run.
        waitFor(() -> log.toFile().exists() && read(log).lines().count() == 2);
        assertTrue(read(log).contains("nautilus " + wallet.getAbsolutePath() + "\n"), read(log));
        assertTrue(read(log).contains("x-www-browser https://www.wallet-app.example/about/\n"), read(log));
    }

    private static String read(Path path) {
        try {
            return Files.readString(path);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    void switchLanguageChangesTheTextsAtOnceAndAtTheNextStart() throws Exception {
        start(4);
        clickOn("#switchLanguageButton");
        ComboBox<String> languages = from(top()).lookup(".combo-box").query();
        // The value is set directly on the FX thread through interact, not by clicking in the
        // list.
        interact(() -> languages.setValue("Chinese"));
        press("OK");
        assertEquals("创建 keystore", text("#createKeyStoreButton"));
        assertEquals("地址", lookup(".column-header .label").nth(0).queryLabeled().getText());

        // After a restart the Chinese texts must come from the stored choice. The language names
        // and the OK button are then shown in Chinese too, so the test uses those labels to switch
        // back.
        stop();
        launch();
        waitFor(() -> main.getKeyStores().size() == 4 && text("#statusMessage").equals("钱包已加载"));
        assertEquals("刷新", text("#refreshButton"));
        clickOn("#switchLanguageButton");
        ComboBox<String> again = from(top()).lookup(".combo-box").query();
        interact(() -> again.setValue("英文"));
        press("确定");
        assertEquals("Create keystore", text("#createKeyStoreButton"));
    }

    @Test
    void monitorAddressesSavesTheListAndShowsItsRowsInBlue() throws Exception {
        start(4);
        // The new-format form of the fourth account under chain ID 1007.
        String newAddress = AddressUtil.ethAddress2NewAddress(accounts.get(3), "1007");
        clickOn("#addAddressMonitorButton");
        TextArea list = from(top()).lookup(".text-area").query();
        // The saved list starts with account 1 in new format and account 2 in its original 0x
        // form, one per line.
        assertEquals(AddressUtil.ethAddress2NewAddress(accounts.get(1), "1007") + "\n" + accounts.get(2), list.getText());

        // A 41-character address is rejected. Then account 3 written once in new format and once
        // as 0x is reported as a duplicate, which shows entries are compared after conversion.
        interact(() -> list.setText(newAddress + "\n" + accounts.get(4).substring(0, 41)));
        press("OK");
        alert("Line 2: an address of 41 characters is not valid.");
        interact(() -> list.setText(newAddress + "\n" + accounts.get(3)));
        press("OK");
        alert("Line 2: " + accounts.get(3) + " is already in the list.");

        // The blank line and the upper-case hex are accepted. The file keeps the new-format line
        // and stores account 4 in the same form as accounts.get(4).
        interact(() -> list.setText(newAddress + "\n\n" + accounts.get(4).toUpperCase().replace("0X", "0x")));
        press("OK");
        waitFor(() -> main.getKeyStores().size() == 4 && text("#statusMessage").equals("Wallet loaded"));
        assertEquals("\n" + newAddress + "\n" + accounts.get(4), Files.readString(new File(wallet, "addresses.txt").toPath()));
        // Monitored addresses follow the keystore rows as rows 2 and 3, and their address cells
        // are drawn in blue.
        assertEquals(accounts.get(3), row(2).getFromAddress());
        assertEquals(accounts.get(4), row(3).getFromAddress());
        assertEquals("1000.000000", row(3).balanceProperty().get());
        assertEquals(Color.BLUE, cell(3).getTextFill());
    }

    @Test
    void showLogShowsTheOperationsAndClearEmptiesIt() throws Exception {
        start(4);
        // Refreshing first makes the wallet load the last entry in the log.
        clickOn("#refreshButton");
        waitFor(() -> main.getKeyStores().size() == 4 && text("#statusMessage").equals("Wallet loaded"));
        clickOn("#showLogButton");
        TextArea log = from(top()).lookup(".text-area").query();
        assertTrue(log.getText().endsWith("wallet loaded\n"), log.getText());
        press("Clear");
        assertEquals("", log.getText());
        // Clear empties the log file under target as well as the text area.
        assertEquals("", Files.readString(new File("target/NewPayDesktop_log.txt").toPath()));
    }
}
