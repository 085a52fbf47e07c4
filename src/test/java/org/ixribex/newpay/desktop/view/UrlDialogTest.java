/*
 * Drives the RPC URL dialog through the running app. It starts against a local port that refuses
 * connections, so the first load fails and the dialog opens prefilled with that URL. An empty URL
 * and an ftp URL are each rejected with an alert, and Cancel leaves the saved URL alone. A valid
 * custom URL is then saved, reloads four keystores and shows the net as "custom" in green. A
 * preset choice is saved as "test" in blue and is still shown that way after a restart.
 */
package org.ixribex.newpay.desktop.view;

import javafx.scene.paint.Color;

import org.ixribex.newpay.desktop.Utils.AddressUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The RPC URL dialog.
 */
class UrlDialogTest extends AppTest {

    @Test
    void setRpcUrlSavesACustomOrPresetUrlAndShowsItsNet() throws Exception {
        prefs.put("url", "http://127.0.0.1:9");
        launch();
        // The load has to fail before the dialog is opened, so the field starts out holding the
        // saved unreachable URL.
        waitFor(() -> text("#statusMessage").startsWith("java.net.ConnectException"));

        clickOn("#setRPCURLButton");
        assertEquals("http://127.0.0.1:9", lookup("#tf_custon").queryTextInputControl().getText());
        fill("#tf_custon", 0, "");
        press("OK");
        alert("The URL is empty.");
        fill("#tf_custon", 0, "ftp://127.0.0.1");
        press("OK");
        alert("The URL must start with http or https.");
        fill("#tf_custon", 0, url);
        press("Cancel");
        // Typing a valid URL and then pressing Cancel must not write it to the preferences.
        assertEquals("http://127.0.0.1:9", prefs.get("url", null));

        clickOn("#setRPCURLButton");
        fill("#tf_custon", 0, url);
        press("OK");
        waitFor(() -> main.getKeyStores().size() == 4 && text("#statusMessage").equals("Wallet loaded"));
        assertEquals(url, prefs.get("url", null));
        assertEquals("custom", text("#lb_netMessage"));
        assertEquals(Color.GREEN, lookup("#lb_netMessage").queryLabeled().getTextFill());
        assertTrue(AddressUtil.newAddress2ethAddressWithChainID(row(0).getNewAddress()).startsWith("03ef"));

        clickOn("#setRPCURLButton");
        // Selecting the second test preset replaces the custom text field's value with that
        // preset's URL.
        clickOn("#rb_test_rpc2");
        press("OK");
        assertEquals("https://rpc2.test-chain.example", prefs.get("url", null));
        assertEquals("test", text("#lb_netMessage"));
        // Relaunching checks that the label text and its colour are rebuilt from the stored URL
        // alone.
        stop();
        launch();
        assertEquals("test", text("#lb_netMessage"));
        assertEquals(Color.BLUE, lookup("#lb_netMessage").queryLabeled().getTextFill());
    }
}
