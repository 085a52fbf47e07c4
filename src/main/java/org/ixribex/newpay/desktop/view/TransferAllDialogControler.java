/*
 * JavaFX dialog controller that sends the amount typed in the value field from a keystore wallet
 * file to a typed address. setPath must run before the confirm button is used, because it supplies
 * the keystore path, the RPC URL and the main controller. confirmButton checks the fields and
 * makes a round of RPC calls whose results are only printed; a failure there stops the send. It
 * then starts the run task on a worker thread and waits for it. payMethod builds, signs and sends
 * the transaction and hands its outcome back through the shared isPaySucceed and errorStr fields.
 */
package org.ixribex.newpay.desktop.view;

import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.ixribex.newpay.desktop.Main;
import org.ixribex.newpay.desktop.Utils.AddressUtil;
import org.ixribex.newpay.desktop.Utils.I18N;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.crypto.WalletUtils;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthEstimateGas;
import org.web3j.protocol.core.methods.response.EthGasPrice;
import org.web3j.protocol.core.methods.response.EthGetBalance;
import org.web3j.protocol.core.methods.response.EthGetTransactionCount;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.core.methods.response.NetVersion;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Convert;
import org.web3j.utils.Numeric;

public class TransferAllDialogControler implements Initializable {


    @FXML
    public Button cancelButton;
    @FXML
    public Button confirmButton;

    @FXML
    private Label fromAddressLabel;

    @FXML
    public Label fromLabel;
    @FXML
    public Label toLabel;
    @FXML
    public Label valueLabel;
    @FXML
    public Label passwordLabel;

    @FXML
    public PasswordField passwordField;
    @FXML
    public TextField toAddressTextField;
    @FXML
    public TextField valueTextField;

    /**
     * Keystore file path, read by Main.getAddressFromFile for the label and by
     * WalletUtils.loadCredentials for signing.
     */
    private String path;

    private String rpcUrl;
    /**
     * Written on the worker thread and read by confirmButton after join, which makes those writes
     * visible. It is reset to true after each failure, so every attempt starts from success.
     */
    private boolean isPaySucceed = true;
    private String errorStr = null;

    private MainLayoutController mainLayoutController;

    /**
     * Set only by confirmButton's checks; payMethod builds its own client and credentials in
     * locals.
     */
    private Web3j web3;
    private Credentials credentials;

    /**
     * Fills the from label only when the addressFormat preference exists. "New address format"
     * shows the NEW form built with the main controller's chain id; any other value shows the file
     * address behind "0x". With no preference the label keeps its FXML text.
     */
    void setPath(String path, MainLayoutController mainLayoutController, String url) {
        this.mainLayoutController = mainLayoutController;
        this.path = path;
        this.rpcUrl = url;
        System.out.println("pay url :" + rpcUrl);
        String addressFromFile = Main.getAddressFromFile(new File(path));
        String addressFormat = mainLayoutController.addressFormatPrefs.get("addressFormat", null);
        if (addressFormat != null) {
            if ("New address format".equals(addressFormat)) {
                fromAddressLabel.setText(AddressUtil.ethAddress2NewAddress(addressFromFile, mainLayoutController.chainId));
            } else {
                fromAddressLabel.setText("0x" + addressFromFile);
            }
        }

    }

    @FXML
    private void closeStageMethod(ActionEvent event) {
        closeStage(event);
    }

    /**
     * Closes the window that holds the control which fired the event, so the event source must be
     * a Node inside a Stage.
     */
    private void closeStage(ActionEvent event) {
        Node source = (Node) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    /**
     * Checks run in order: password, then address, then its prefix, and each failure shows one
     * alert and returns. The value field is not checked here; a bad value surfaces later from run.
     * Only the prefix of the address is checked, and a NEW address that does not decode is passed
     * on unchanged.
     */
    public void confirmButton(ActionEvent actionEvent) {

        String password = passwordField.getText();
        String address = toAddressTextField.getText();

        if (password.isEmpty()) {
            showPayResultAlert(generateBindingString("alert.passwordEmpty"));
            return;
        }

        if (address.isEmpty()) {
            showPayResultAlert(generateBindingString("alert.addressEmpty"));
            return;
        }

        if (!(address.startsWith("0x") || address.startsWith("NEW"))) {
            showPayResultAlert(generateBindingString("alert.formatNotCorrect"));
            return;
        }


        // Any exception here, including a wrong password in loadCredentials, is shown in an alert,
        // and the dialog stays open with nothing sent.
        try {
            web3 = Web3j.build(new HttpService(rpcUrl));

            NetVersion netVersion = web3.netVersion().send();

            // Only printed; payMethod asks the node again for the id it signs with.
            String chainId = netVersion.getNetVersion();

            System.out.println("Transfer all chain id--" + chainId);


            credentials = WalletUtils.loadCredentials(password, path);
            String fromAddress = credentials.getAddress();

            System.out.println("Transfer all from address--" + fromAddress);

            EthGetBalance balance = web3.ethGetBalance(fromAddress, DefaultBlockParameterName.LATEST).send();

            BigInteger b = balance.getBalance();

            System.out.println("Transfer all balance--" + b);

            // Uses LATEST here, while payMethod uses PENDING for the nonce it actually signs.
            EthGetTransactionCount ethGetTransactionCount = web3.ethGetTransactionCount(
                    fromAddress, DefaultBlockParameterName.LATEST).send();

            BigInteger nonce = ethGetTransactionCount.getTransactionCount();
            System.out.println(nonce);

            EthGasPrice ethGasPrice = web3.ethGasPrice().send();

            BigInteger gasPrice = ethGasPrice.getGasPrice();
            System.out.println(gasPrice);

            // Gas is estimated for a 1-wei transfer with nonce and gas price set to one and no gas
            // limit, since a node refuses a limit below the 21000 that a transfer takes.
            Transaction tx = Transaction.createEtherTransaction(fromAddress, BigInteger.ONE, BigInteger.ONE, null, AddressUtil.newAddress2ethAddress(address), BigInteger.ONE);
            EthEstimateGas ethEstimateGas = web3.ethEstimateGas(tx).send();
            BigInteger gasLimit = ethEstimateGas.getAmountUsed();
            System.out.println(gasLimit);


        } catch (Exception e) {
            showPayResultAlert(e.getLocalizedMessage());
            return;
        }


        // join blocks the FX thread until the payment finishes, so the result alert and closing
        // happen afterwards. The runLater queued by payMethod runs only once this handler returns.
        Thread t = new Thread(run);
        // An exception in run, such as an unparsable value, is reported as a failure.
        t.setUncaughtExceptionHandler((thread, e) -> { isPaySucceed = false; errorStr = e.getLocalizedMessage(); });
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            System.out.println(e.getLocalizedMessage());
        }

        // isPaySucceed starts true, so success is reported unless payMethod or the uncaught
        // exception handler cleared it.
        if (isPaySucceed) {
            showPayResultAlert(generateBindingString("alert.succeed"));
            closeStage(actionEvent);
        } else {
            // A failure whose message is null shows no alert, and the dialog stays open.
            if (errorStr != null) {
                showPayResultAlert(generateBindingString("alert.fail") + "\n" + errorStr + ".");
                errorStr = null;
            }
            isPaySucceed = true;
        }
    }

    /**
     * Counts digits after the point, ignoring trailing zeros: "1.2500" gives 2, while "3", "1."
     * and "1.2.3" give 0, since split does not yield exactly two parts for them.
     */
    private static int getNumberDecimalDigits(String str) {

        String[] num = str.split("\\.");

        if (num.length == 2) {
            while (num[1].endsWith("0")) {
                num[1] = num[1].substring(0, num[1].length() - 1);
            }
            return num[1].length();
        } else {
            return 0;
        }

    }

    /**
     * ^ binds only the first alternative and $ only the last, but matches() demands a full match
     * anyway. "12.5", "0.05", "-3", "0" and "0." match; "007", ".5" and "1e5" do not.
     */
    private static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("^(-?[1-9]\\d*\\.?\\d*)|(-?0\\.\\d*[1-9])|(-?[0])|(-?[0]\\.\\d*)$");
        return pattern.matcher(str).matches();
    }

    /**
     * True only for values above zero; zero, negatives and NaN give false.
     */
    private boolean isValueCorrect(double value) {

        if (value > 0)
            return true;
        else
            return false;
    }

    /**
     * Runs on the worker thread. Double.parseDouble throws on an unparsable value, and the handler
     * set in confirmButton turns that into a failure. The parsed double feeds only the log line; a
     * NEW address is decoded to 0x form before payMethod sees it.
     */
    private Runnable run = new Runnable() {
        @Override
        public void run() {
            String password = passwordField.getText();
            String address = toAddressTextField.getText();
            double value = Double.parseDouble(valueTextField.getText());


            if (address.startsWith("NEW")) {
                String originalAddress = AddressUtil.newAddress2ethAddress(address);
                payMethod(originalAddress, value, password);
                System.out.println("to address from NEW:" + originalAddress);
            } else {
                payMethod(address, value, password);
            }
        }

    };

    /**
     * Modal: showAndWait blocks until the single localized confirm button is pressed. The icon is
     * loaded from a classpath resource on every call.
     */
    private void showPayResultAlert(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(generateBindingString("alert.title.payResult"));
        alert.setHeaderText(null);
        alert.setContentText(message);

        ButtonType confirmButtonType = new ButtonType(generateBindingString("dialog.button.confirm"),
                ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(confirmButtonType);

        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));

        alert.showAndWait();
    }


    /**
     * Reports only through isPaySucceed and errorStr, which confirmButton reads after the join. A
     * null rpcUrl, an error from the node, a missing hash or an exception is a failure.
     */
    private void payMethod(String address, double value, String password) {

        if (rpcUrl == null) {
            isPaySucceed = false;
            errorStr = "RPC URL is null.";

            return;
        }

        try {
            Web3j web3 = Web3j.build(new HttpService(rpcUrl));
            Credentials credentials = WalletUtils.loadCredentials(password, path);
            String fromAddress = credentials.getAddress();

            // PENDING counts transactions still in the pool, so a send queued behind an earlier
            // unmined one gets the next nonce.
            EthGetTransactionCount ethGetTransactionCount = web3.ethGetTransactionCount(
                    fromAddress, DefaultBlockParameterName.PENDING).send();
            BigInteger nonce = ethGetTransactionCount.getTransactionCount();

            EthGasPrice ethGasPrice = web3.ethGasPrice().send();
            BigInteger gasPrice = ethGasPrice.getGasPrice();

            Transaction tx = Transaction.createEtherTransaction(fromAddress, BigInteger.ONE, BigInteger.ONE, null, address, BigInteger.ONE);
            EthEstimateGas ethEstimateGas = web3.ethEstimateGas(tx).send();
            BigInteger gasLimit = ethEstimateGas.getAmountUsed();

            // The value is sent as typed; the double that run parsed would round it.
            RawTransaction rawTransaction = RawTransaction.createEtherTransaction(nonce, gasPrice, gasLimit, address,
                    Convert.toWei(valueTextField.getText().trim(), Convert.Unit.ETHER).toBigInteger());
            // The net version is parsed as an int and used as the chain id when signing; a
            // non-numeric reply throws and is reported as a failure.
            NetVersion netVersion = web3.netVersion().send();
            byte[] signedMessage = TransactionEncoder.signMessage(
                    rawTransaction, Integer.parseInt(netVersion.getNetVersion()), credentials);
            EthSendTransaction ethSendTransaction = web3.ethSendRawTransaction(Numeric.toHexString(signedMessage)).send();

            if (ethSendTransaction.getError() != null) {
                isPaySucceed = false;
                errorStr = ethSendTransaction.getError().getMessage();
                return;
            }
            String hash = ethSendTransaction.getTransactionHash();
            if (hash == null) {
                isPaySucceed = false;
                errorStr = "No transaction hash.";
                return;
            }
            System.out.println("Pay : tx hash: " + hash);
            // The log line holds the parsed double, so "1.50" is written as 1.5 while the wei
            // amount came from the text.
            mainLayoutController.writeLogFile("Pay : to address :" + address + " value :" + value + " tx hash :" + hash);
            // The worker thread cannot touch the UI, so the main controller update is queued on
            // the FX thread.
            Platform.runLater(() -> mainLayoutController.transferAddress(address));
        } catch (Exception e) {
            e.printStackTrace();
            isPaySucceed = false;
            errorStr = e.getLocalizedMessage();
        }
    }

    /**
     * Texts are bound rather than set, so each one follows the binding that I18N creates for its
     * key.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        cancelButton.textProperty().bind(I18N.createStringBinding(() -> I18N.get("dialog.button.cancel")));
        confirmButton.textProperty().bind(I18N.createStringBinding(() -> I18N.get("dialog.button.confirm")));

        fromLabel.textProperty().bind(I18N.createStringBinding(() -> I18N.get("payDialog.label.from")));
        toLabel.textProperty().bind(I18N.createStringBinding(() -> I18N.get("payDialog.label.to")));
        valueLabel.textProperty().bind(I18N.createStringBinding(() -> I18N.get("payDialog.label.value")));
        passwordLabel.textProperty().bind(I18N.createStringBinding(() -> I18N.get("payDialog.label.password")));

        passwordField.promptTextProperty().bind(I18N.createStringBinding(() -> I18N.get("payDialog.hint.password")));
        toAddressTextField.promptTextProperty().bind(I18N.createStringBinding(() -> I18N.get("payDialog.hint.to")));
        valueTextField.promptTextProperty().bind(I18N.createStringBinding(() -> I18N.get("payDialog.hint.value")));

    }

    /**
     * Reads the binding's current value once, so the returned string does not follow later
     * changes.
     */
    private String generateBindingString(String key) {
        return I18N.createStringBinding(() -> I18N.get(key)).getValue();

    }
}
