/*
 * Loads the wallet table: it reads the chain id from the node at the stored url, then builds one
 * row for each keystore file and one for each address listed in addresses.txt in the wallet
 * folder. Each row gets its address in NEW form and a balance. start must run first, because it
 * hands the controller to traverseWalletFolder, which reports the chain id through it. Rows are
 * built on the calling thread and added to the shared list on the FX thread, all at once. Each
 * node call builds a client from the url stored in preferences.
 */
package org.ixribex.newpay.desktop;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.ixribex.newpay.desktop.Model.KeyStore;
import org.ixribex.newpay.desktop.Utils.AddressUtil;
import org.ixribex.newpay.desktop.Utils.FileUtil;
import org.ixribex.newpay.desktop.Utils.I18N;
import org.ixribex.newpay.desktop.view.MainLayoutController;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Convert;
import org.web3j.utils.Numeric;

public class Main extends Application {

    // One preferences node under three names, the same node that MainLayoutController's own
    // prefs fields use.
    public final Preferences pathPrefs = Preferences.userNodeForPackage(MainLayoutController.class);
    public final Preferences langPrefs = Preferences.userNodeForPackage(MainLayoutController.class);
    public final Preferences urlPrefs = Preferences.userNodeForPackage(MainLayoutController.class);

    private final ObservableList<KeyStore> keyStores = FXCollections.observableArrayList();
    private MainLayoutController controller;

    @Override
    public void start(Stage primaryStage) throws IOException {
        // The saved language is set before the layout loads, so texts read once come out in it.
        I18N.setLocale("zh".equals(langPrefs.get("lang", null)) ? Locale.CHINESE : Locale.ENGLISH);

        // The FXML file is found next to MainLayoutController's class, so it moves with that
        // package.
        FXMLLoader loader = new FXMLLoader(MainLayoutController.class.getResource("MainLayout.fxml"));
        Parent root = loader.load();
        // The controller is stored before setMain, because traverseWalletFolder reports the chain
        // id through it.
        controller = loader.getController();
        controller.setMain(this);

        primaryStage.setScene(new Scene(root));
        primaryStage.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));
        primaryStage.show();
    }

    public ObservableList<KeyStore> getKeyStores() {
        return keyStores;
    }

    /**
     * Reads the chain id from the stored url, then one row per keystore file in the folder and one
     * per line of addresses.txt there. The rows reach the table on the FX thread.
     */
    public void traverseWalletFolder(String path) throws IOException {
        // A network call on the calling thread. With no node at the url it throws before any file
        // is read, so no rows are added.
        String chainId = web3().netVersion().send().getNetVersion();
        System.out.println("Main : chain id " + chainId);
        controller.setChainId(chainId);

        // listFiles gives null for a path that is not a readable folder, and a null path is turned
        // into the same null. Both cases end in FileNotFoundException.
        File[] files = path == null ? null : new File(path).listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            throw new FileNotFoundException(I18N.get("dialog.message.walletPathNull") + " " + path);
        }
        // File sorts by path name, so keystore rows follow file-name order, not the listing's
        // order.
        Arrays.sort(files);
        List<KeyStore> rows = new ArrayList<>();
        for (File file : files) {
            String address = getAddressFromFile(file);
            // The file's address has no prefix, so "0x" is added for the shown address and the
            // balance query, while the NEW form is built from the bare hex.
            rows.add(new KeyStore("0x" + address, AddressUtil.ethAddress2NewAddress(address, chainId),
                    file.getAbsolutePath(), balanceText("0x" + address)));
        }

        File addresses = new File(path, "addresses.txt");
        if (addresses.exists()) {
            // Lines may be in NEW or 0x form. Lines are trimmed and blank ones are skipped, so a
            // leading empty line is harmless. newAddress2ethAddress turns a NEW line into 0x form,
            // and ethAddress2NewAddress gives a NEW line back unchanged. The row's path is null,
            // which marks it as monitored.
            for (String line : FileUtil.readFile(addresses.getAbsolutePath()).split("\n")) {
                line = line.trim();
                if (!line.isEmpty()) {
                    String address = AddressUtil.newAddress2ethAddress(line);
                    rows.add(new KeyStore(address, AddressUtil.ethAddress2NewAddress(line, chainId), null,
                            balanceText(address)));
                }
            }
        }
        System.out.println("Main : " + rows.size() + " rows from " + path);
        // The local list is published in one addAll on the FX thread, so the table never sees a
        // half-loaded folder.
        Platform.runLater(() -> keyStores.addAll(rows));
    }

    private static String balanceText(String address) throws IOException {
        // Balances are shown in ether, floored to six decimals, with trailing zeros kept. For
        // example, 10 ether shows as "10.000000", and 1,900,000,000,000 wei (0.0000019 ether)
        // shows as "0.000001".
        return Convert.fromWei(refreshBalance(address).toString(), Convert.Unit.ETHER)
                .setScale(6, RoundingMode.FLOOR).toString();
    }

    /**
     * The keystore JSON's "address" field without "0x", or null when the file cannot be read.
     */
    public static String getAddressFromFile(File file) {
        try {
            String address = JSONObject.parseObject(FileUtil.readFile(file.getAbsolutePath())).getString("address");
            // cleanHexPrefix strips a leading "0x" if present, so the result is bare hex either
            // way.
            return Numeric.cleanHexPrefix(address);
        } catch (IOException e) {
            System.out.println("Main : " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * The balance in wei of the address at the stored url.
     */
    public static BigInteger refreshBalance(String address) throws IOException {
        return web3().ethGetBalance(address, DefaultBlockParameterName.LATEST).send().getBalance();
    }

    private static Web3j web3() {
        // The url is read again on each call, so a changed url takes effect on the next query
        // without a restart.
        return Web3j.build(new HttpService(Preferences.userNodeForPackage(MainLayoutController.class).get("url", null)));
    }

    public static void main(String[] args) {
        launch(args);
    }
}
