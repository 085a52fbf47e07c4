/*
 * Lets a user pay ether to many recipients from one keystore wallet. confirmButton checks the
 * pasted "address,value" lines and the password, then showConfirmAlert asks the node for the
 * balance, gas price and a gas estimate to show the totals. Its OK button opens the progress
 * dialog and starts the Service, whose Task signs and sends one raw transaction per line. Fields
 * hand data between the steps: confirmButton sets validContents and credentials for the task, and
 * isBalanceEnough and isTransferSucceed decide what succeeded() reports. setPath has to run before
 * confirmButton, because it sets the keystore path, node URL and main controller that the later
 * steps use, while progress text flows from updateMessage through the service's message property
 * to a bound label whose listener appends it to resultTextArea.
 */
package org.ixribex.newpay.desktop.view;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.ixribex.newpay.desktop.Main;
import org.ixribex.newpay.desktop.Utils.AddressUtil;
import org.ixribex.newpay.desktop.Utils.I18N;
import org.web3j.crypto.CipherException;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.crypto.WalletUtils;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.Response;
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

public class BatchPayDialogController implements Initializable{

    @FXML
    public Button cancelButton;
    @FXML
    public Button confirmButton;
    @FXML
    public Label messageLabel;
    @FXML
    private Label fromAddressLabel;
    @FXML
    public Label fromLabel;
    @FXML
    public Label passwordLabel;
    @FXML
    public PasswordField passwordField;
    /**
     * Input area where each non-blank line is read as a recipient address and an ether amount
     * separated by one comma.
     */
    @FXML
    private TextArea textArea;
    /**
     * Source of the current chain id, translated strings, the log file and the saved
     * address-format preference; set in setPath.
     */
    private MainLayoutController mainLayoutController;
    /**
     * Keystore file path, used both to show the sender address and to decrypt the credentials in
     * confirmButton.
     */
    private String path;
    /**
     * Node URL passed in by setPath; each network step builds its own Web3j client from it.
     */
    private String rpcUrl;
    /**
     * Trimmed, non-blank lines that had exactly two comma fields, each followed by "\n"; rebuilt
     * on every confirm and split again by showConfirmAlert and the task.
     */
    private String validContents;
    /**
     * Sum of all line values in wei, filled in by showConfirmAlert and shown in its summary.
     */
    private BigInteger totalValue;
    /**
     * Estimated fee for the whole batch in wei: the gas estimate times the gas price, added once
     * per line.
     */
    private BigInteger totalGasValue;
    /**
     * Wallet decrypted in confirmButton with the typed password; the task signs every transaction
     * with it.
     */
    private Credentials credentials;
    /**
     * This and stopButton are created anew by the progress dialog each time it opens, and the
     * service callbacks write to whichever instance is current.
     */
    private TextArea resultTextArea;
    private Button stopButton;
    /**
     * Result of comparing the balance with value plus fee: -1 when the balance is smaller, 0 when
     * equal, 1 when larger. It keeps its last value if the check throws.
     */
    private int isBalanceEnough;
    private boolean isTransferSucceed =true;

    /**
     * Runs the whole batch off the JavaFX thread. The overridden callbacks run on the FX thread,
     * so they may touch resultTextArea and stopButton, which are created by the progress dialog
     * before start() is called.
     */
    private Service service = new Service() {
        // Runs on the FX thread after call() returns, whatever path it took; the balance result
        // from the last summary is checked before the transfer flag.
        @Override
        protected void succeeded() {
            super.succeeded();
            // Renaming the stop button marks the run as over; its handler then closes the dialogs
            // instead of asking to terminate.
            stopButton.setText(generateBindingString("dialog.button.confirm"));
            if(isBalanceEnough == -1) {
                resultTextArea.appendText(generateBindingString("dialog.message.balanceNotEnoughAndFailedToPay"));
                mainLayoutController.writeLogFile("Batch pay : balance not enough, failed to pay.");
            }else {
                // Set true as each run starts, and the task clears it on a net_version failure, a
                // send with an error or no hash, or any other error. An early return still ends
                // in succeeded(), so this flag is what separates a full run from a stopped one.
                if (isTransferSucceed) {
                    mainLayoutController.writeLogFile("Batch pay : operation is complete，succeed to pay.");
                    resultTextArea.appendText(generateBindingString("dialog.message.operationIsOver"));
                    resultTextArea.appendText(generateBindingString("dialog.message.succeedToTransfer"));
                    // Callbacks run on the FX thread, so the alert can be shown directly here.
                    showPayProcessAlert(generateBindingString("dialog.message.succeedToTransfer"));
                } else {
                    resultTextArea.appendText(generateBindingString("dialog.message.operationTerminatedByErrors"));
                    showPayProcessAlert(generateBindingString("dialog.message.operationTerminatedByErrors"));
                }
            }
        }
        
        // Reached when call() ends by a throwable it does not catch; the task's own catch turns
        // ordinary exceptions into a normal return, which lands in succeeded() instead.
        @Override
        protected void failed() {
            super.failed();
            stopButton.setText(generateBindingString("dialog.button.confirm"));
            mainLayoutController.writeLogFile("Batch pay : Service failed.");
            resultTextArea.appendText(generateBindingString("dialog.message.serviceFailed")+"\n");
            showPayProcessAlert(generateBindingString("dialog.message.serviceFailed"));
        }
        
        // Invoked from the quit confirmation on the FX thread. The label changes at once, before
        // the task reaches the cancelled state; the loop tests isCancelled() only before each
        // line, so transfers already sent stay sent.
        @Override
        public boolean cancel() {
            stopButton.setText(generateBindingString("dialog.button.confirm"));
            return super.cancel();
        }
    
        // Runs on the FX thread once the state is CANCELLED; succeeded() is not called for that
        // run, so the termination note is written here.
        @Override
        protected void cancelled() {
            super.cancelled();
            stopButton.setText(generateBindingString("dialog.button.confirm"));
            showPayProcessAlert(generateBindingString("dialog.message.terminateTransfer"));
            resultTextArea.appendText(generateBindingString("dialog.message.terminateTransfer")+"\n");
            mainLayoutController.writeLogFile("Batch pay : Transfer operations have been terminated.");
            System.out.println("Batch pay : Transfer operations have been terminated.") ;
        }

        // Service calls this on every start(), so each run gets a fresh Task that reads
        // validContents, rpcUrl and credentials as they are at that moment.
        protected Task createTask() {
            return new Task() {

                // Runs on a background thread: alerts go through Platform.runLater and progress
                // text through updateMessage rather than touching controls directly.
                @Override
                protected Void call() {
                    // String.split drops trailing empty strings, so the final "\n" of
                    // validContents adds no extra entry; "a,1\nb,2\n" gives two.
                    String [] lines = validContents.split("\n");
                    // Without a URL no client can be built; the flag is cleared so succeeded()
                    // reports the run as terminated.
                    if (rpcUrl == null){
                        isTransferSucceed = false;
                        Platform.runLater(() -> showPayProcessAlert(mainLayoutController.generateBindingString("alert.message.urlEmpty")));
                        return null;
                    }
                    Web3j web3 = Web3j.build(new HttpService(rpcUrl));
                    NetVersion netVersion;
                    String fromAddress;
                    String chainId ="";

                    try {
                        // A failure here is not fatal by itself. chainId stays "", and the
                        // first Integer.parseInt at signing then throws, ending the batch through
                        // the outer catch.
                        netVersion = web3.netVersion().send();
                        chainId = netVersion.getNetVersion();
                        System.out.println(chainId);
                    } catch (IOException e) {
                        isTransferSucceed = false;
                        e.printStackTrace();
                        System.out.println(e.getLocalizedMessage()+",maybe read time out.");
                    }

                    try {
                        fromAddress = credentials.getAddress();

                        EthGetBalance balance = web3
                                .ethGetBalance(fromAddress, DefaultBlockParameterName.LATEST)
                                .send();
                        BigInteger balanceValue = balance.getBalance();

                        // get gas price
                        EthGasPrice ethGasPrice = web3.ethGasPrice().send();
                        // One gas price is fetched per run and used for every transaction in it.
                        BigInteger gasPrice = ethGasPrice.getGasPrice();

                        // The transaction count, pending transfers included, is taken as the nonce
                        // of the first transfer, and every later line adds one. With a count of 7
                        // and three lines, the nonces are 7, 8 and 9.
                        EthGetTransactionCount ethGetTransactionCount = web3.ethGetTransactionCount(
                                fromAddress, DefaultBlockParameterName.PENDING).send();
                        BigInteger nonce = ethGetTransactionCount.getTransactionCount();
                        System.out.println(nonce);

                        boolean autoNonce = true;

                        // Lines are sent in input order, one transaction each; cancellation is
                        // honoured only at the top of an iteration.
                        for (int j=0;j<lines.length;j++) {
                            if (isCancelled()){
                                break;
                            }
                            String toAddress = lines[j].split(",")[0];
                            // Addresses in the NEW format are converted to hex for the node, while
                            // log and progress text still show the address as the user typed it.
                            if (toAddress.startsWith("NEW")) {
                                System.out.println(toAddress);
                                toAddress = AddressUtil.newAddress2ethAddress(toAddress);
                                System.out.println(toAddress);
                            }

                            // Gas Limit (Gas Used)
                            Transaction tx = Transaction.createEtherTransaction(fromAddress,
                                    BigInteger.ONE, BigInteger.ONE, null, toAddress,
                                    BigInteger.ONE);

                            // The estimate uses a probe transfer of 1 wei with nonce and gas price
                            // 1 and no gas limit, made here for each recipient, whereas the
                            // summary estimated only the first recipient.
                            EthEstimateGas ethEstimateGas = web3.ethEstimateGas(tx).send();
                            BigInteger gasLimit = ethEstimateGas.getAmountUsed();
                            System.out.println(gasLimit);
                            // The increment comes before the transaction is built, and a failed
                            // send returns from call(), so no later line is sent after a failed
                            // one.
                            if (autoNonce) {
                                autoNonce = false;
                            } else {
                                nonce = nonce.add(BigInteger.ONE);
                            }
                            // The amount goes from ether to wei: "0.01" becomes 0.01 × 10^18 =
                            // 10000000000000000. Validation allowed at most 18 decimals, so
                            // toBigInteger drops nothing.
                            RawTransaction rawTransaction = RawTransaction.createEtherTransaction(
                                    nonce, gasPrice, gasLimit, toAddress,
                                    Convert.toWei(new BigDecimal(lines[j].split(",")[1]),
                                                Convert.Unit.ETHER)
                                            .toBigInteger());
                            System.out.println("Batch pay : to address :"+toAddress);
                            System.out.println("Batch pay : from address :"+fromAddress);

                            // The net_version result is used as the chain id in the signature,
                            // which ties the signed transaction to that network id.
                            byte[] signedMessage = TransactionEncoder.signMessage(
                                    rawTransaction, Integer.parseInt(chainId), credentials);
                            // Numeric.toHexString adds the 0x prefix to the signed bytes before
                            // they are sent.
                            String hexValue = Numeric.toHexString(signedMessage);
                            EthSendTransaction ethSendTransaction = web3.ethSendRawTransaction(hexValue).send();

                            Response.Error error = ethSendTransaction.getError();
                            String strAddress = mainLayoutController.generateBindingString("dialog.message.toAddress");
                            String strValue = mainLayoutController.generateBindingString("dialog.message.value");
                            String strSucceed = mainLayoutController.generateBindingString("dialog.message.succeed");
                            String strFail = mainLayoutController.generateBindingString("dialog.message.fail");
                            if (error != null) {
                                isTransferSucceed = false;
                                mainLayoutController.writeLogFile("*"+(j+1)+"*/"+lines.length+"\n"+strAddress+lines[j].split(",")[0]+
                                        "\n"+strValue+lines[j].split(",")[1]+"\n"+strFail+error.getMessage());
                                updateMessage("*"+(j+1)+"*/"+lines.length+"\n"+strAddress+lines[j].split(",")[0]+
                                        "\n"+strValue+lines[j].split(",")[1]+"\n"+strFail+error.getMessage());
                                return null;
                            }

                            String hash = ethSendTransaction.getTransactionHash();
                            if (hash == null) {
                                isTransferSucceed = false;
                                mainLayoutController.writeLogFile("*"+(j+1)+"*/"+lines.length+"\n"+strAddress+lines[j].split(",")[0]+
                                        "\n"+strValue+lines[j].split(",")[1]+"\n"+strFail);
                                updateMessage("*"+(j+1)+"*/"+lines.length+"\n"+strAddress+lines[j].split(",")[0]+
                                        "\n"+strValue+lines[j].split(",")[1]+"\n"+strFail);
                                return null;
                            }
                            // A hash only means the node accepted the transaction; nothing here
                            // waits for it to be mined.
                            mainLayoutController.writeLogFile("*"+(j+1)+"*/"+lines.length+"\n"+strAddress+lines[j].split(",")[0]+
                                    "\n"+strValue+lines[j].split(",")[1]+"\n"+strSucceed);
                            updateMessage("*"+(j+1)+"*/"+lines.length+"\n"+strAddress+lines[j].split(",")[0]+
                                    "\n"+strValue+lines[j].split(",")[1]+"\n"+strSucceed);
                            System.out.println("Batch pay : tx hash: " + hash);
                        }

                    } catch (Exception e) {
                        // Any other exception, such as an I/O error, a bad chain id or an
                        // unparsable amount, ends the batch at the current line. Because it is
                        // caught, the service still ends in succeeded(), which reads the cleared
                        // flag.
                        e.printStackTrace();
                        isTransferSucceed = false;
                        Platform.runLater(() -> showPayProcessAlert(e.getLocalizedMessage()));
                    }
                    return null;
                }
            };
        }
    };

    /**
     * Must run after the FXML fields are injected, since it writes fromAddressLabel. The sender
     * address is read from the keystore file and shown either in the NEW format for the main
     * controller's chain id or with "0x" prefixed; when no format preference is saved the label
     * keeps its FXML text.
     */
    void setPath(String path, MainLayoutController mainLayoutController, String url) {
        this.path = path;
        this.rpcUrl = url;
        this.mainLayoutController = mainLayoutController;
        System.out.println("pay url :" + rpcUrl);

        String addressFromFile = Main.getAddressFromFile(new File(path));
        String addressFormat = mainLayoutController.addressFormatPrefs.get("addressFormat", null);
        if (addressFormat != null) {
            if ("New address format".equals(addressFormat)) {
                fromAddressLabel.setText(AddressUtil.ethAddress2NewAddress(addressFromFile,mainLayoutController.chainId));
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
     * Closes the window that owns the event's source node, so any saved click event can later
     * close the window it came from.
     */
    private void closeStage(ActionEvent event) {
        Node source = (Node) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    /**
     * Checks run in order, and the first failure among chain id, empty input, empty password and
     * keystore decryption shows an alert and returns. After that every line is checked and all
     * problems are gathered into one alert; only a fully valid input moves on to the summary
     * dialog.
     */
    public void confirmButton(ActionEvent actionEvent) {
        boolean isCorrectAddress = true;
        StringBuilder alertMessage = new StringBuilder();

        // The main controller's chain id is what NEW-format addresses are checked against below.
        String chainId = mainLayoutController.getChainID();
        if (chainId == null) {
            showPayProcessAlert(generateBindingString("alert.message.chainIdIsNull"));
            return;
        }
        String textString = textArea.getText();
        // The trim is only for this emptiness test; lines are trimmed one by one below.
        if("".equals(textString.trim())){
            showPayProcessAlert(mainLayoutController.generateBindingString("dialog.message.AddressAndValueIsNull"));
            return;
        }else {
            String address;
            String value;
            String temp;

            String password = passwordField.getText();
            if (password.isEmpty()) {
                showPayProcessAlert(generateBindingString("alert.passwordEmpty"));
                return;
            }

            try {
                // Decryption fails with CipherException on a wrong password and IOException if the
                // file can't be read; both report an invalid password.
                credentials = WalletUtils.loadCredentials(password, path);
            } catch (IOException | CipherException e) {
                e.printStackTrace();
                showPayProcessAlert(mainLayoutController.generateBindingString("dialog.message.invalidPassword"));
                return;
            }

            // check if contents are correct
            String[] contents = textString.split("\n");
            // Reset on each attempt so a previous confirm leaves nothing behind.
            validContents = "";
            totalValue = BigInteger.ZERO;
            totalGasValue = BigInteger.ZERO;
            for (int i = 0; i < contents.length; i++) {
                // Messages use 1-based numbers that count blank lines too, so they match the line
                // the user sees.
                int line = i + 1;
                temp = contents[i].trim();
                // Blank lines are only printed; they are neither errors nor part of validContents.
                if (temp.equals("")) {
                    String message = String.format(
                            mainLayoutController.generateBindingString("dialog.message.lineIsNull"), line);
                    System.out.println(message);
                } else if (temp.split(",").length != 2) {
                    // Exactly one comma is required. split drops trailing empty fields, so "addr,"
                    // gives one field and "addr,1,2" three; both are rejected.
                    String message = String.format(
                            mainLayoutController.generateBindingString("dialog.message.lineWrongAddressAndValue"), line);
                    isCorrectAddress = false;
                    alertMessage.append(message).append("\n");
                } else {
                    address = temp.split(",")[0];
                    value = temp.split(",")[1];

                    // A 39-character address is taken as the NEW format. Its decoded form carries
                    // the chain id in its first four hex digits and the account in the rest, e.g.
                    // a prefix "00c8" gives "200", which must equal the current chain id, with
                    // exactly 40 digits left.
                    if (address.length() == 39) {
                        String ethAddress = AddressUtil.newAddress2ethAddressWithChainID(address);
                        String checkChainId = "" + Integer.parseInt(ethAddress.substring(0, 4), 16);
                        String checkAddress = ethAddress.substring(4);
                        if (!address.startsWith("NEW")) {
                            isCorrectAddress = false;
                            String message = String.format(
                                    mainLayoutController.generateBindingString("dialog.message.lineWrongAddressStartNew"), line);
                            alertMessage.append(message).append("\n");
                        } else if (!checkChainId.equals(chainId) || checkAddress.length() != 40) {
                            isCorrectAddress = false;
                            String message = String.format(
                                    mainLayoutController.generateBindingString("dialog.message.lineWrongChainId"), line);
                            alertMessage.append(message).append("\n");
                        }
                    } else if (address.length() == 42) {
                        // A 42-character address is taken as hex and only needs the 0x prefix
                        // here.
                        if (!address.startsWith("0x")) {
                            String message = String.format(
                                    mainLayoutController.generateBindingString("dialog.message.lineWrongAddressStart0x"), line);
                            isCorrectAddress = false;
                            alertMessage.append(message).append("\n");
                        }
                    } else {
                        // Any other length is reported along with the length found, e.g. 41.
                        String message = String.format(
                                mainLayoutController.generateBindingString("dialog.message.lineWrongAddressLength"), line, address.length());
                        isCorrectAddress = false;
                        alertMessage.append(message).append("\n");
                    }

                    if (value.isEmpty()) {
                        isCorrectAddress = false;
                        alertMessage.append(generateBindingString("alert.valueEmpty")).append("\n");
                    }
                    // One ether is 10^18 wei, so more than 18 decimals can't be represented.
                    // Trailing zeros don't count: "1.5000" has 1 decimal.
                    if (getNumberDecimalDigits(value) > 18) {
                        String message = String.format(
                                mainLayoutController.generateBindingString("dialog.message.line"), line);
                        isCorrectAddress = false;
                        alertMessage.append(message)
                                .append(generateBindingString("alert.precisionNotCorrect")).append("\n");
                    }
                    if (!isNumeric(value)) {
                        String message = String.format(
                                mainLayoutController.generateBindingString("dialog.message.line"), line);
                        isCorrectAddress = false;
                        alertMessage.append(message)
                                .append(generateBindingString("alert.nan")).append("\n");
                    }

                    // The parse serves only the sign test: "0" and "-2" pass isNumeric but fail
                    // here.
                    try {
                        double valueDouble = Double.parseDouble(value);
                        if (!isValueCorrect(valueDouble)) {
                            String message = String.format(
                                    mainLayoutController.generateBindingString("dialog.message.line"), line);
                            alertMessage.append(message)
                                    .append(generateBindingString("alert.notPositive"));
                            isCorrectAddress = false;
                        }
                    } catch (Exception e) {
                        String message = String.format(
                                mainLayoutController.generateBindingString("dialog.message.line"), line);
                        alertMessage.append(message)
                                .append("value  :  NumberFormatException");
                        isCorrectAddress = false;
                    }
                    // Added even after a failed check; the content is only used when every line
                    // passed, because otherwise the alert replaces the summary.
                    validContents += temp + "\n";
                    System.out.println("String " + i + " *" + temp + "* ");
                }
            }

            if (isCorrectAddress) {
                showConfirmAlert(actionEvent);
            } else {
                showPayProcessAlert(alertMessage.toString());
            }
        }
    }

    /**
     * Builds the summary and balance check shown before sending. The OK button is disabled when
     * the balance is below the total value plus the fee, or when the check itself fails.
     */
    private void showConfirmAlert(ActionEvent actionEvent) {

        Dialog alert = new Dialog();
        alert.setTitle(generateBindingString("alert.title.transferInformation"));
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(40);
        grid.setAlignment(Pos.CENTER_LEFT);
        grid.setPadding(new Insets(20, 30, 0, 30));
        grid.setGridLinesVisible(false);

        Button cancelButton = new Button(generateBindingString("dialog.button.cancel"));
        cancelButton.setPrefWidth(70);
        Button okButton = new Button(generateBindingString("dialog.button.confirm"));
        okButton.setPrefWidth(70);

        // Running sum of the entries in ether; converted to wei once the loop ends.
        BigDecimal value = BigDecimal.ZERO;
        String[] lines = validContents.split("\n");

        String balanceStr = "";
        NetVersion netVersion;

        try {
            // These calls block until the node answers, and this method runs on the FX thread from
            // the confirm handler.
            Web3j web3 = Web3j.build(new HttpService(rpcUrl));
            netVersion = web3.netVersion().send();
            String chainId = netVersion.getNetVersion();
            System.out.println("Batch pay : chain id --"+chainId);

            String fromAddress = credentials.getAddress();
            System.out.println("Batch pay : from address --"+fromAddress);

            EthGetBalance balance = web3
                    .ethGetBalance(fromAddress, DefaultBlockParameterName.LATEST)
                    .send();
            BigInteger balanceValue = balance.getBalance();
            System.out.println("Batch pay : balance --"+balanceValue.toString());
            // Cleared here too, so totals aren't added on top of an earlier summary.
            totalGasValue = BigInteger.ZERO;

            // get gas price
            EthGasPrice ethGasPrice = web3.ethGasPrice().send();
            BigInteger gasPrice = ethGasPrice.getGasPrice();
            System.out.println("Batch pay : gas price --"+gasPrice);

            // Only the first line's recipient is converted and estimated, with the same 1-wei
            // probe the task uses.
            String toAddress = lines[0].split(",")[0];
            if (toAddress.startsWith("NEW")) {
                System.out.println("Batch pay : NEW format address --"+toAddress);
                toAddress = AddressUtil.newAddress2ethAddress(toAddress);
                System.out.println("Batch pay : original format address --"+toAddress);
            }
            Transaction tx = Transaction.createEtherTransaction(fromAddress,
                    BigInteger.ONE, BigInteger.ONE, null, toAddress,
                    BigInteger.ONE);

            EthEstimateGas ethEstimateGas = web3.ethEstimateGas(tx).send();
            BigInteger gasLimit = ethEstimateGas.getAmountUsed();

            // the gas estimated for the first recipient is used for every entry
            for(String entry : lines){
                value = value.add(new BigDecimal(entry.split(",")[1]));
                // Worked example: an estimate of 21000 gas at 2 gwei over 3 lines gives 3 × 21000
                // × 2000000000 = 126000000000000 wei, shown as a fee of 0.00012600 ether.
                totalGasValue = totalGasValue.add(gasLimit.multiply(gasPrice));
            }
            System.out.println("Batch pay : total gas value --"+totalGasValue);
            totalValue = Convert.toWei(value,Convert.Unit.ETHER).toBigInteger();
            System.out.println("Batch pay : total value --"+totalValue);
            // compareTo gives -1, 0 or 1; an exactly equal balance counts as enough.
            isBalanceEnough = balanceValue.compareTo(totalValue.add(totalGasValue));
            System.out.println("Batch pay : total value with gas --"+totalValue.add(totalGasValue));
            switch (isBalanceEnough) {
                case -1: {
                    System.out.println("Batch pay : balance not enough");
                    balanceStr = generateBindingString("dialog.message.balanceNotEnough");
                    okButton.setDisable(true);
                    break;
                }
                case 0:
                case 1: {
                    System.out.println("Batch pay : balance enough");
                    balanceStr = generateBindingString("dialog.message.balanceEnough");
                    break;
                }
            }
        } catch (IOException e) {
            // On a network error OK is disabled and balanceStr stays empty; the summary still
            // shows the totals reached so far, zero if the failure came before the sums.
            e.printStackTrace();
            System.out.println("ERROR : "+e.getLocalizedMessage()+", maybe read time out.");
            okButton.setDisable(true);
        } catch (Exception e){
            // Other failures, such as an unparsable amount, also get an alert with the exception
            // text.
            System.out.println(e.getMessage());
            showPayProcessAlert(e.getLocalizedMessage());
            okButton.setDisable(true);
        }

        Label label = new Label();
        label.setMinWidth(200);
        // Arguments are the line count, the total in ether and the fee in ether cut down to 8
        // decimals, e.g. 0.000126 becomes "0.00012600"; toPlainString avoids exponent notation.
        String transferInformationStr = String.format(
                generateBindingString("dialog.message.detailsAboutTransferInformation"),
                lines.length,
                Convert.fromWei(new BigDecimal(totalValue), Convert.Unit.ETHER),
                Convert.fromWei(new BigDecimal(totalGasValue), Convert.Unit.ETHER)
                        .setScale(8, RoundingMode.FLOOR).toPlainString());

        label.setText(transferInformationStr+ balanceStr);

        HBox hbox = new HBox(okButton,cancelButton);
        hbox.setSpacing(15);
        hbox.setAlignment(Pos.BOTTOM_RIGHT);

        grid.add(label, 0, 0, 1, 2);
        grid.add(hbox, 0, 1, 1, 2);

        grid.setPrefHeight(-1);

        alert.getDialogPane().setContent(grid);
        final Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));

        alert.show();

        // Cancel closes only this summary; the batch dialog stays open for edits.
        cancelButton.setOnAction(event -> closeStage(event));

        okButton.setOnAction(event -> {

            // The progress dialog is opened before the service starts, so stopButton and
            // resultTextArea exist before any callback or message can arrive.
            showPayProcessAlert(event, actionEvent);

            if (!service.isRunning()){
                service.messageProperty().addListener( (obs, oldMsg, newMsg) -> {
                    // this runs if message is updated!
                    System.out.println(newMsg.split(",")[0]);
                });
                // A Service can only start from READY. reset() brings it back after a previous run
                // succeeded, failed or was cancelled, and each run starts as a success.
                isTransferSucceed = true;
                service.reset();
                service.start();
                System.out.println("Batch pay : refreshing");

            }else {
                System.out.println("Batch pay : service is still running");
            }

            // Only the summary closes here; the progress dialog and the batch dialog stay until
            // the stop button is used after the run.
            closeStage(event);
        });
    }

    /**
     * Asks before terminating a run; OK cancels the service if it is still running, and either
     * button closes just this dialog.
     */
    private void showIfQuitAlert() {
        Dialog alert = new Dialog();
        alert.setTitle(generateBindingString("alert.title.ifQuit"));
        alert.setResizable(false);
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(40);
        grid.setAlignment(Pos.CENTER_LEFT);
        grid.setPadding(new Insets(20, 30, 0, 30));
        grid.setGridLinesVisible(false);

        Button cancelButton = new Button(generateBindingString("dialog.button.cancel"));
        cancelButton.setPrefWidth(70);
        Button okButton = new Button(generateBindingString("dialog.button.confirm"));
        okButton.setPrefWidth(70);

        Label label = new Label();
        label.setMinWidth(200);
        label.setText(generateBindingString("dialog.message.confirmToTerminate"));
        HBox hbox = new HBox(okButton,cancelButton);
        hbox.setSpacing(15);
        hbox.setAlignment(Pos.BOTTOM_RIGHT);

        grid.add(label, 0, 0, 1, 2);
        grid.add(hbox, 0, 1, 1, 2);

        grid.setPrefHeight(-1);

        alert.getDialogPane().setContent(grid);
        final Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));
        alert.show();

        cancelButton.setOnAction(event -> closeStage(event));

        okButton.setOnAction(event -> {
            // Checked again because the run may have finished while this dialog was open.
            if (service.isRunning()) {
                System.out.println("service is running");
                service.cancel();
            }
            closeStage(event);
        });
    }

    /**
     * Counts digits after the decimal point, ignoring trailing zeros: "0.0100" gives 2, "5" and
     * "1." give 0, and a string with two points also gives 0.
     */
    private static int getNumberDecimalDigits(String str) {
        String[] num = str.split("\\.");
        if (num.length == 2) {
            while (num[1].endsWith("0")) {
                num[1] = num[1].substring(0, num[1].length()-1);
            }
            return num[1].length();
        }

        return 0;
    }

    /**
     * Whole-string match of a plain decimal with an optional minus sign: accepts "-1", "0", "1."
     * and "0.5", rejects "01", ".5", "1e3" and values with spaces such as " 1".
     */
    private static boolean isNumeric(String str) {
        return str.matches("^(-?[1-9]\\d*\\.?\\d*)|(-?0\\.\\d*[1-9])|(-?[0])|(-?[0]\\.\\d*)$");
    }

    /**
     * Only strictly positive amounts pass; zero is rejected.
     */
    private boolean isValueCorrect(double value) {
        return value>0;
    }


    private static double add(double v1,double v2){
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.add(b2).doubleValue();
    }

    /**
     * Shows the progress dialog of the running batch transfer.
     * @param actionEvent
     * @param formerEvent
     */
    private void showPayProcessAlert(ActionEvent actionEvent, ActionEvent formerEvent) {
        Dialog alert = new Dialog();
        alert.setTitle(generateBindingString("alert.title.batchTransfer"));
        alert.setHeaderText(null);

        // A new area replaces the field each time, so the service callbacks append to the dialog
        // opened last.
        resultTextArea = new TextArea();
        resultTextArea.setStyle("-fx-font-family: monospace");
        resultTextArea.setPrefColumnCount(55);
        resultTextArea.setPrefRowCount(20);
        resultTextArea.setEditable(false);

        Label label = new Label();
        label.setPrefHeight(45);
        // The label mirrors the task's message, and every change of its text is appended to the
        // area, building the per-line log of the run.
        label.textProperty().bind(service.messageProperty());
        label.textProperty().addListener((observable, oldValue, newValue) -> resultTextArea.appendText(newValue+"\n"));

        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(20);
        grid.setAlignment(Pos.CENTER_LEFT);
        grid.setPadding(new Insets(20, 30, 0, 30));

        // Shows the stop text during the run; the service callbacks relabel it when the run ends.
        stopButton = new Button(generateBindingString("dialog.button.stop"));
        stopButton.setPrefWidth(70);
        HBox hbox = new HBox(stopButton);
        hbox.setSpacing(15);
        hbox.setAlignment(Pos.CENTER_RIGHT);

        grid.add(hbox, 0,2);
        grid.add(label, 0, 0);
        grid.add(resultTextArea, 0, 1);

        alert.getDialogPane().setContent(grid);
        final Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));
        alert.show();

        // While running, stop only asks for confirmation. Afterwards it closes this progress
        // window, the summary window reached through actionEvent, and the batch dialog through
        // formerEvent.
        stopButton.setOnAction(event -> {
            if (service.isRunning()) {
                showIfQuitAlert();
            } else {
                closeStage(event);
                closeStage(actionEvent);
                closeStageMethod(formerEvent);
            }
        });
    }

    /**
     * Shows a message in a non-blocking dialog; show() returns at once, and since the pane has no
     * button types the custom OK closes the window itself.
     */
    private void showPayProcessAlert(String message) {
        Dialog alert = new Dialog();
        alert.setTitle(generateBindingString("alert.title.batchTransfer"));
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(40);
        grid.setAlignment(Pos.CENTER_LEFT);
        grid.setPadding(new Insets(20, 30, 0, 30));
        grid.setGridLinesVisible(false);

        Button okButton = new Button(generateBindingString("dialog.button.confirm"));
        okButton.setPrefWidth(70);

        Label label = new Label();
        label.setMinWidth(200);
        label.setText(message);
        HBox hbox = new HBox(okButton);
        hbox.setSpacing(15);
        hbox.setAlignment(Pos.BOTTOM_RIGHT);

        grid.add(label, 0, 0, 1, 2);
        grid.add(hbox, 0, 1, 1, 2);

        grid.setPrefHeight(-1);

        alert.getDialogPane().setContent(grid);
        final Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));
        alert.show();

        okButton.setOnAction(event -> {
            closeStage(event);
        });
    }

    /**
     * Binds the static texts to I18N bindings so they follow a language change; the prompt and
     * sizing of the input area are set directly.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        cancelButton.textProperty().bind(I18N.createStringBinding(() -> I18N.get("dialog.button.cancel")));
        messageLabel.textProperty().bind(I18N.createStringBinding(() -> I18N.get("dialog.message.addressAndValue")));
        confirmButton.textProperty().bind(I18N.createStringBinding(() -> I18N.get("dialog.button.confirm")));
        fromLabel.textProperty().bind(I18N.createStringBinding(() -> I18N.get("payDialog.label.from")));
        passwordLabel.textProperty().bind(I18N.createStringBinding(() -> I18N.get("payDialog.label.password")));
        passwordField.promptTextProperty().bind(I18N.createStringBinding(() -> I18N.get("payDialog.hint.password")));

        textArea.setPromptText("e.g.                                         NEW17zAbCdEfGhJkLmNpQrStUvWxYz123456789,100 NEW17zZyXwVuTsRqPnMmLkJhGfEdCbA98765432,0.01");
        textArea.setStyle("-fx-font-family: monospace");
        textArea.setPrefColumnCount(55);
        textArea.setPrefRowCount(15);
    }

    /**
     * Reads the binding once, so the returned text is fixed at call time, unlike the bound labels
     * in initialize.
     */
    private String generateBindingString(String key) {
        return I18N.createStringBinding(() -> I18N.get(key)).getValue();
    }

}
