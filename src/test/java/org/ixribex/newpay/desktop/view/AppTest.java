package org.ixribex.newpay.desktop.view;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.ixribex.newpay.desktop.Main;
import org.ixribex.newpay.desktop.Model.KeyStore;
import org.ixribex.newpay.desktop.Utils.AddressUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.WalletUtils;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Convert;

/**
 * Starts the program as users start it, against a ganache node (chain id 1007) on a free loopback
 * port that the stored URL points at. The node is started once and stopped when the JVM ends.
 */
public abstract class AppTest extends FxRobot {

    static final String PASSWORD = "password1";
    static String url;
    static Web3j web3;

    final Preferences prefs = Preferences.userNodeForPackage(MainLayoutController.class);
    Main main;
    /** The wallet folder: a keystore with 10 ether (row 0), an empty one (row 1), and the
     * monitored addresses of two ganache accounts, one NEW and one 0x (rows 2 and 3). */
    File wallet;
    String funded;
    String empty;
    List<String> accounts;

    @BeforeEach
    void setUpWallet() throws Exception {
        startNode();
        wallet = Files.createTempDirectory(new File("target").toPath().toAbsolutePath(), "wallet").toFile();
        funded = keystore(wallet);
        empty = keystore(wallet);
        accounts = web3.ethAccounts().send().getAccounts();
        fund(funded, "10");
        Files.writeString(new File(wallet, "addresses.txt").toPath(),
                "\n" + AddressUtil.ethAddress2NewAddress(accounts.get(1), "1007") + "\n" + accounts.get(2));
        prefs.clear();
        prefs.put("url", url);
        prefs.put("walletPath", wallet.getAbsolutePath());
    }

    @AfterEach
    void stop() throws Exception {
        FxToolkit.cleanupStages();
        if (main != null) {
            FxToolkit.cleanupApplication(main);
        }
    }

    static synchronized void startNode() throws Exception {
        if (url != null) {
            return;
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process ganache = new ProcessBuilder("node_modules/.bin/ganache", "--chain.chainId", "1007",
                "--chain.networkId", "1007", "--server.host", "127.0.0.1", "--server.port", "" + port,
                "--wallet.defaultBalance", "1000", "--logging.quiet")
                .redirectErrorStream(true).redirectOutput(new File("target/ganache.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(ganache::destroy));
        url = "http://127.0.0.1:" + port;
        web3 = Web3j.build(new HttpService(url));
        for (int i = 0; ; i++) {
            try {
                web3.netVersion().send();
                return;
            } catch (Exception e) {
                if (i > 100) throw e;
                Thread.sleep(200);
            }
        }
    }

    /** A new light keystore in the folder, its 0x address returned. */
    static String keystore(File folder) throws Exception {
        String name = WalletUtils.generateLightNewWalletFile(PASSWORD, folder);
        return WalletUtils.loadCredentials(PASSWORD, new File(folder, name)).getAddress();
    }

    static void fund(String address, String value) throws Exception {
        String from = web3.ethAccounts().send().getAccounts().get(0);
        web3.ethSendTransaction(Transaction.createEtherTransaction(from, null, null, null, address,
                ether(value))).send();
    }

    static BigInteger ether(String value) {
        return Convert.toWei(value, Convert.Unit.ETHER).toBigInteger();
    }

    static BigInteger balance(String address) throws Exception {
        return web3.ethGetBalance(address, DefaultBlockParameterName.LATEST).send().getBalance();
    }

    static Credentials open(File file, String password) throws Exception {
        return WalletUtils.loadCredentials(password, file);
    }

    /** Starts the program and waits for the rows of the wallet folder. */
    void start(int rows) throws Exception {
        launch();
        waitFor(() -> main.getKeyStores().size() == rows && text("#statusMessage").equals("Wallet loaded"));
    }

    void restart(int rows) throws Exception {
        stop();
        start(rows);
    }

    void launch() throws Exception {
        FxToolkit.registerPrimaryStage();
        main = (Main) FxToolkit.setupApplication(Main.class);
    }

    void waitFor(BooleanSupplier condition) throws Exception {
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, condition::getAsBoolean);
        WaitForAsyncUtils.waitForFxEvents();
    }

    String text(String query) {
        return lookup(query).queryLabeled().getText();
    }

    int index(String address) {
        return main.getKeyStores().stream().map(KeyStore::getFromAddress).collect(Collectors.toList()).indexOf(address);
    }

    /** The folder that the choosers go to with Alt+Home, emptied. */
    static File home() {
        File home = new File(System.getenv("HOME"));
        home.mkdirs();
        for (File file : home.listFiles()) {
            file.delete();
        }
        return home;
    }

    /** Picks, in the native chooser that is open, the home folder or its first file. */
    void chooseInHome(boolean file) throws Exception {
        new ProcessBuilder("sh", "-c", "for i in $(seq 100); do [ $(xdotool search --onlyvisible --classname . | wc -l) -ge 2 ] && break; sleep 0.2; done; "
                + "sleep 0.5; w=$(xdotool search --onlyvisible --classname . | tail -1); "
                + "xdotool windowfocus --sync $w key alt+Home sleep 1" + (file ? " key Down sleep 0.3" : "") + " key Return")
                .start().waitFor();
        WaitForAsyncUtils.waitForFxEvents();
    }

    KeyStore row(int i) {
        return main.getKeyStores().get(i);
    }

    /** Opens the row's menu and picks the entry. */
    void menu(int row, String entry) {
        // with no window manager, the main window gets no focus back when a dialog closes, and a
        // context menu of a window without focus closes at once
        Window window = tableRow(row).getScene().getWindow();
        interact(window::requestFocus);
        rightClickOn(tableRow(row));
        clickOn(entry);
    }

    TableRow<?> tableRow(int row) {
        return lookup((Node n) -> n instanceof TableRow && ((TableRow<?>) n).getIndex() == row).query();
    }

    /** The address cell of the table's row. */
    Labeled cell(int row) {
        return from(tableRow(row)).lookup(".table-cell").query();
    }

    /** The root of the window opened last. */
    Parent top() {
        List<Window> windows = listWindows().stream().filter(w -> w instanceof Stage && w.isShowing())
                .collect(Collectors.toList());
        return windows.get(windows.size() - 1).getScene().getRoot();
    }

    /** All texts of the window opened last. */
    String topText() {
        return from(top()).lookup((Node n) -> n instanceof Labeled).queryAllAs(Labeled.class).stream()
                .map(Labeled::getText).filter(t -> t != null).collect(Collectors.joining("\n"));
    }

    void press(String button) {
        clickOn(from(top()).lookup((Node n) -> n instanceof Button && button.equals(((Button) n).getText())).queryButton());
    }

    /** Waits for the window with the text, then presses its OK. */
    void alert(String text) throws Exception {
        waitFor(() -> topText().contains(text));
        press("OK");
    }

    /** Fills the window's n-th field of the given style class, such as ".password-field". */
    void fill(String query, int n, String text) {
        TextInputControl field = from(top()).lookup(query).nth(n).query();
        interact(() -> field.setText(text));
    }
}
