/*
 * Checks the main window as it opens: its texts, the empty-table placeholder and the net label for
 * the stored url. It also checks the loaded rows, their addresses and floored balances, a reload
 * through refresh, and a status-bar error when no node answers.
 */
package org.ixribex.newpay.desktop.view;

import java.io.File;

import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.paint.Color;

import org.ixribex.newpay.desktop.Utils.AddressUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The main window at start, and the wallet list it loads and refreshes.
 */
class MainWindowTest extends AppTest {

    @Test
    void startShowsTheWindowWithItsTextsAndTheNetOfTheStoredUrl() throws Exception {
        // An empty folder gives zero rows, so the placeholder is showing.
        prefs.put("walletPath", java.nio.file.Files.createTempDirectory(new File("target").toPath().toAbsolutePath(), "empty").toString());
        start(0);
        assertEquals("Create keystore", text("#createKeyStoreButton"));
        assertEquals("Show log", text("#showLogButton"));
        assertEquals("Address", lookup(".column-header .label").nth(0).queryLabeled().getText());
        TableView<?> table = lookup("#keyStoreTable").queryTableView();
        assertEquals("No keystore in the wallet folder", ((Label) table.getPlaceholder()).getText());
        assertTrue(table.getPlaceholder().isVisible());
        assertEquals("Status:", text("#statusLabel"));
        // Chain 1007 of the test node is shown as "custom", in green.
        assertEquals("custom", text("#lb_netMessage"));
        assertEquals(Color.GREEN, lookup("#lb_netMessage").queryLabeled().getTextFill());
    }

    @Test
    void loadShowsKeystoresAndMonitoredAddressesWithBalancesAndRefreshReloads() throws Exception {
        start(4);
        // Row 0's NEW form decodes back to its own 0x address.
        assertEquals(row(0).getFromAddress(), AddressUtil.newAddress2ethAddress(row(0).getNewAddress()));
        assertTrue(row(0).getNewAddress().startsWith("NEW") && row(0).getNewAddress().length() == 39);
        // Balances appear with six decimals, for both a funded keystore and an empty one.
        assertTrue(main.getKeyStores().stream().anyMatch(k -> k.getFromAddress().equals(funded) && k.balanceProperty().get().equals("10.000000")));
        assertTrue(main.getKeyStores().stream().anyMatch(k -> k.getFromAddress().equals(empty) && k.balanceProperty().get().equals("0.000000")));
        // Rows 2 and 3 follow the order of addresses.txt, after its blank first line is skipped.
        assertEquals(accounts.get(1), row(2).getFromAddress());
        assertEquals(accounts.get(2), row(3).getFromAddress());
        assertEquals(null, row(3).getPath());
        Labeled monitored = cell(2);
        assertEquals(row(2).getNewAddress(), monitored.getText());
        // The address cell of a monitored row is blue.
        assertEquals(Color.BLUE, monitored.getTextFill());

        // a wei more than a millionth floors to six decimals
        fund(empty, "0.0000019");
        clickOn("#refreshButton");
        // The row count stays at 4, so refresh replaces rows instead of adding to them.
        waitFor(() -> main.getKeyStores().size() == 4 && text("#statusMessage").equals("Wallet loaded"));
        assertTrue(main.getKeyStores().stream().anyMatch(k -> k.getFromAddress().equals(empty) && k.balanceProperty().get().equals("0.000001")));
    }

    @Test
    void loadWithNoNodeShowsTheErrorInTheStatusBar() throws Exception {
        // Nothing listens on port 9, so loading fails on the chain-id call.
        prefs.put("url", "http://127.0.0.1:9");
        // launch instead of start, since no rows will arrive to wait for.
        launch();
        waitFor(() -> text("#statusMessage").startsWith("java.net.ConnectException"));
        assertEquals(0, main.getKeyStores().size());
        // Refresh stays enabled, so the user can retry after fixing the url.
        assertTrue(!lookup("#refreshButton").queryButton().isDisabled());
    }
}
