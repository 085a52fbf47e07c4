/*
 * Drives the main wallet window. It binds the window's buttons, columns and labels to I18N
 * strings, fills the keystore table from the list that Main owns, and opens dialogs to create,
 * import, re-password, back up, pay from and monitor addresses. Settings are kept in user
 * Preferences: the RPC URL, the network kind, the address format and the wallet path. Wallet
 * loading runs off the FX thread in a Service whose Task calls Main.traverseWalletFolder and
 * reports progress through the status label. setMain has to run after initialize, because it
 * attaches the list and starts the first load. Most actions that change the set of keystores
 * finish by clearing that list and reloading it.
 */
package org.ixribex.newpay.desktop.view;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.apache.commons.io.FileUtils;
import org.ixribex.newpay.desktop.Main;
import org.ixribex.newpay.desktop.Model.KeyStore;
import org.ixribex.newpay.desktop.Utils.AddressUtil;
import org.ixribex.newpay.desktop.Utils.FileUtil;
import org.ixribex.newpay.desktop.Utils.I18N;
import org.web3j.crypto.CipherException;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Wallet;
import org.web3j.crypto.WalletFile;
import org.web3j.crypto.WalletUtils;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.response.EthGetBalance;
import org.web3j.protocol.core.methods.response.NetVersion;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Convert;

import static org.ixribex.newpay.desktop.Utils.I18N.createStringBinding;
import static org.ixribex.newpay.desktop.Utils.I18N.get;
import static org.ixribex.newpay.desktop.Utils.I18N.labelForValue;

public class MainLayoutController implements Initializable {

    @FXML
    public Button importKeystoreButton;
    @FXML
    public Button setWalletPathButton;
    @FXML
    public Button setAddressFormatButton;
    @FXML
    public Button setRPCURLButton;
    @FXML
    public Button showWalletDirButton;
    @FXML
    public Button aboutNewPayButton;
    @FXML
    public Button switchLanguageButton;
    @FXML
    public Label statusLabel;
    /**
     * statusLabel is a fixed caption. statusMessage is the line that changes: service progress,
     * copy and switch results, and error text from getChainID.
     */
    @FXML
    public Label statusMessage;
    @FXML
    public Label lb_currentNet;
    /**
     * Receives a coloured, snapshot-translated description of the network kind in initialize.
     * Unlike the bound labels, it keeps its text when the language is switched.
     */
    @FXML
    public Label lb_netMessage;
    @FXML
    public Button addAddressMonitorButton;
    @FXML
    public Button showLogButton;

    /**
     * Its items are main.getKeyStores(), attached in setMain. A KeyStore with a null path is a
     * monitored address from addresses.txt; a non-null path is a keystore file. The pay,
     * transfer-all, change-password and delete actions all check this path first.
     */
    @FXML
    public TableView<KeyStore> keyStoreTable;
    @FXML
    public TableColumn<KeyStore, String> addressColumn;
    @FXML
    private TableColumn<KeyStore, String> balanceColumn;

    @FXML
    public Button refreshButton;
    @FXML
    private Button createKeyStoreButton;

    /**
     * Set only by setMain. The services, the create thread and most handlers reach the wallet
     * path, the language preferences and the shared keystore list through it.
     */
    Main main;

    /**
     * One toggle group is shared by every address-format dialog. The confirm handler reads the
     * selected toggle's user data, which holds the exact preference string and not the translated
     * label.
     */
    private final ToggleGroup group = new ToggleGroup();

    /**
     * initialize fills all three fields with the node for this class's package. A key written
     * through one of them is therefore read back through the others: "url" and "walletPath" are
     * read through netPrefs or urlAddressPrefs interchangeably.
     */
    Preferences addressFormatPrefs;
    Preferences netPrefs;
    public Preferences urlAddressPrefs;

    /**
     * Stays null until getChainID or setChainId stores the node's net_version. It is passed to
     * AddressUtil.ethAddress2NewAddress whenever an address is shown or stored in the new format.
     */
    String chainId = null;
    /**
     * Holds the JVM temp directory. The log file NewPayDesktop_log.txt is read, appended to and
     * truncated there.
     */
    private String logPath;
    private String rpcurl;
    /**
     * Shared between handleDeleteKeystore and showDeleteConfirmAlert. The delete path sets it to
     * true, and the confirm dialog's buttons may overwrite it before the delete path reads it
     * again.
     */
    private boolean isDelete;

    /**
     * Runs once after injection. The order is: read or seed the RPC preferences and label the
     * network, bind the static texts, install the row context menus, pick the address column
     * source from the stored format, then install the balance and address cell factories.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        /**
         * get temp dir location for log file
         */

        logPath = System.getProperty("java.io.tmpdir");

        System.out.println("MainLayoutController : " + logPath);

        addressFormatPrefs = Preferences.userNodeForPackage(MainLayoutController.class);
        netPrefs = Preferences.userNodeForPackage(MainLayoutController.class);
        urlAddressPrefs = Preferences.userNodeForPackage(MainLayoutController.class);

        System.out.println("MainLayoutController : init " + urlAddressPrefs.get("net", null));

        // The stored URL is matched as an exact string. Any other text counts as custom, including
        // a known host with a trailing slash or a different scheme. In each branch the "net" key
        // is also rewritten, so it always follows the URL.
        rpcurl = urlAddressPrefs.get("url", null);
        if (rpcurl != null) {
            switch (rpcurl) {
                case "https://rpc2.test-chain.example":
                case "https://rpc3.test-chain.example":
                    // Test nodes are labelled blue, main nodes red and custom nodes green. The
                    // text is a one-time snapshot in the current locale.
                    netPrefs.put("net", "test");
                    lb_netMessage.setTextFill(Color.BLUE);
                    lb_netMessage.setText(generateBindingString("net.label.netMessage.test"));
                    break;
                case "https://cn.rpc.main-chain.example":
                case "https://hk.rpc.main-chain.example":
                case "https://global.rpc.main-chain.example":
                    netPrefs.put("net", "main");
                    lb_netMessage.setTextFill(Color.RED);
                    lb_netMessage.setText(generateBindingString("net.label.netMessage.main"));
                    break;
                default:
                    netPrefs.put("net", "custom");
                    lb_netMessage.setTextFill(Color.GREEN);
                    lb_netMessage.setText(generateBindingString("net.label.netMessage.custom"));
                    break;
            }
        } else {
            // On first run the cn main-node URL, which the URL dialog preselects, becomes the stored
            // "url". It is written through netPrefs, which is the same node that later reads of
            // urlAddressPrefs use.
            netPrefs.put("url", "https://cn.rpc.main-chain.example");
            // Seeds "net" with "main" to match the URL just stored, so the first run is labelled
            // like any later run on that node.
            netPrefs.put("net", "main");
            lb_netMessage.setTextFill(Color.RED);
            lb_netMessage.setText(generateBindingString("net.label.netMessage.main"));
        }

        // Sorting is turned off on both columns, so the rows keep the order in which the loader
        // and the create thread add them to Main's list.
        addressColumn.setSortable(false);
        balanceColumn.setSortable(false);

        // Each text is bound through I18N.createStringBinding, so these labels re-translate as
        // soon as I18N.setLocale is called from the language dialog.
        showLogButton.textProperty().bind(createStringBinding(() -> get("button.showLog")));
        createKeyStoreButton.textProperty().bind(createStringBinding(() -> get("button.createKeyStore")));
        importKeystoreButton.textProperty().bind(createStringBinding(() -> get("button.importKeyStore")));
        refreshButton.textProperty().bind(createStringBinding(() -> get("button.refresh")));
        setWalletPathButton.textProperty().bind(createStringBinding(() -> get("button.setWalletPath")));
        setAddressFormatButton.textProperty().bind(createStringBinding(() -> get("button.setAddressFormat")));
        setRPCURLButton.textProperty().bind(createStringBinding(() -> get("button.setRPCUrl")));
        showWalletDirButton.textProperty().bind(createStringBinding(() -> get("button.showWalletDir")));
        aboutNewPayButton.textProperty().bind(createStringBinding(() -> get("button.aboutNewPay")));
        switchLanguageButton.textProperty().bind(createStringBinding(() -> get("button.switchLanguage")));
        addAddressMonitorButton.textProperty().bind(createStringBinding(() -> get("button.addAddressMonitor")));
        addressColumn.textProperty().bind(createStringBinding(() -> get("tableView.message.address")));
        balanceColumn.textProperty().bind(createStringBinding(() -> get("tableView.message.balance")));
        statusLabel.textProperty().bind(createStringBinding(() -> get("status.label")));
        lb_currentNet.textProperty().bind(createStringBinding(() -> get("net.label.currentLabel")));

        // The placeholder label is bound like the buttons, so the empty-table message also follows
        // language switches.
        Label label = new Label();
        label.textProperty().bind(createStringBinding(() -> get("tableView.label.noData")));
        keyStoreTable.setPlaceholder(label);

        // A fresh ContextMenu with its own MenuItems is built for every row the table creates.
        // Every action reads the table's current selection rather than the row's item, so it acts
        // on whichever row is selected when the menu item fires.
        keyStoreTable.setRowFactory(tv -> {
            TableRow<KeyStore> row = new TableRow<>();
            ContextMenu rowMenu = new ContextMenu();

            MenuItem itemBatchPay = new MenuItem();
            itemBatchPay.textProperty().bind(createStringBinding(() -> get("menu.item.batchPay")));
            itemBatchPay.setOnAction(event -> {
                KeyStore item = keyStoreTable.getSelectionModel().getSelectedItem();
                String path = item.getPath();
                // The path may be null for a monitored address. showBatchPayDialog, like the other
                // dialog openers, turns that case into an alert instead of opening the window.
                showBatchPayDialog(path);
            });
            MenuItem itemPay = new MenuItem();
            itemPay.textProperty().bind(createStringBinding(() -> get("menu.item.pay")));
            itemPay.setOnAction(event -> {
                KeyStore item = keyStoreTable.getSelectionModel().getSelectedItem();
                String path = item.getPath();
                showPayDialog(path);
            });
            MenuItem itemShowQRCode = new MenuItem();
            itemShowQRCode.textProperty().bind(createStringBinding(() -> get("menu.item.show")));
            itemShowQRCode.setOnAction(event -> {
                KeyStore item = keyStoreTable.getSelectionModel().getSelectedItem();
                String address = item.getFromAddress();
                showAddressQRCode(address);
            });
            MenuItem itemCopyToClipboard = new MenuItem();
            itemCopyToClipboard.textProperty().bind(createStringBinding(() -> get("menu.item.copy")));
            itemCopyToClipboard.setOnAction(event -> {
                KeyStore item = keyStoreTable.getSelectionModel().getSelectedItem();
                // The copied text follows the stored format. It is the new-format address or the
                // 0x address, and an empty string is copied when the preference is missing or
                // holds any other value. The status line reports success in every case.
                String str = addressFormatPrefs.get("addressFormat", null);
                String address = "";
                if (null != str) {
                    if ("New address format".equals(str)) {
                        address = item.getNewAddress();
                    } else if ("Original address format".equals(str)) {
                        address = item.getFromAddress();
                    }
                }
                setClipboardString(address);
                statusMessage.setText(generateBindingString("status.message.copySucceed"));
            });
            MenuItem itemChangePassword = new MenuItem();
            itemChangePassword.textProperty().bind(createStringBinding(() -> get("menu.item.changePassword")));
            itemChangePassword.setOnAction(event -> {
                KeyStore item = keyStoreTable.getSelectionModel().getSelectedItem();
                String path = item.getPath();
                handleChangePassword(path);
            });
            MenuItem itemDeleteKeystore = new MenuItem();
            itemDeleteKeystore.textProperty().bind(createStringBinding(() -> get("menu.item.deleteKeystore")));
            itemDeleteKeystore.setOnAction(event -> {
                KeyStore item = keyStoreTable.getSelectionModel().getSelectedItem();
                String path = item.getPath();
                String address = item.getFromAddress();
                // The 0x address is passed along with the path because the delete flow checks that
                // account's on-chain balance before moving the file.
                handleDeleteKeystore(path, address);
            });

            MenuItem itemTransferAll = new MenuItem();
            // The caption is a fixed Chinese string set once, not a bound I18N key, so it does not
            // change when the language is switched.
            itemTransferAll.setText("由此账号全部转出");
            itemTransferAll.setOnAction(event -> {
                KeyStore item = keyStoreTable.getSelectionModel().getSelectedItem();
                String path = item.getPath();
                showTransferAllDialog(path);
            });
            // This order is the order in which the menu lists the items.
            rowMenu.getItems().addAll(itemPay, itemTransferAll, itemBatchPay, itemShowQRCode, itemChangePassword, itemDeleteKeystore, itemCopyToClipboard);

            // only display context menu for non-null items:
            row.contextMenuProperty().bind(
                    Bindings.when(Bindings.isNotNull(row.itemProperty()))
                            .then(rowMenu)
                            .otherwise((ContextMenu) null));
            return row;
        });

        // On first run the new format becomes the stored default and drives the column. Later runs
        // choose newAddressProperty only for the exact "New address format" string; any other
        // stored value shows fromAddressProperty.
        if (addressFormatPrefs.get("addressFormat", null) == null) {
            addressFormatPrefs.put("addressFormat", "New address format");
            addressColumn.setCellValueFactory(cellData -> cellData.getValue().newAddressProperty());
        } else {
            String str = addressFormatPrefs.get("addressFormat", null);
            if (null != str) {
                if ("New address format".equals(str)) {
                    addressColumn.setCellValueFactory(cellData -> cellData.getValue().newAddressProperty());
                } else
                    addressColumn.setCellValueFactory(cellData -> cellData.getValue().fromAddressProperty());
            } else addressColumn.setCellValueFactory(cellData -> cellData.getValue().newAddressProperty());
        }
        // The balance text is produced elsewhere, as a formatted ether string, and the column only
        // displays it.
        balanceColumn.setCellValueFactory(cellData -> cellData.getValue().balanceProperty());
        // The balance cells are right-aligned with 15px padding on the right. An empty cell shows
        // nothing, and a filled cell whose value is null shows an empty string instead of "null".
        balanceColumn.setCellFactory(new Callback<TableColumn<KeyStore, String>, TableCell<KeyStore, String>>() {
            @Override
            public TableCell<KeyStore, String> call(TableColumn<KeyStore, String> param) {
                TableCell<KeyStore, String> cell = new TableCell<KeyStore, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        this.setText(empty ? null : this.getString());
                    }

                    private String getString() {
                        return this.getItem() == null ? "" : this.getItem();
                    }


                };
                cell.setStyle("-fx-alignment: CENTER-RIGHT; -fx-padding: 0px 15px 0px 0px;");
                return cell;

            }
        });
        // A refresh reinstalls the address cell factory first so the column rebuilds its cells,
        // then empties Main's list before reloading. Without the clear, the reload would append a
        // second copy of every row.
        refreshButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {

                addressColumn.setCellFactory(new Callback<TableColumn<KeyStore, String>, TableCell<KeyStore, String>>() {
                    public TableCell<KeyStore, String> call(TableColumn<KeyStore, String> param) {
                        return new TableCell<KeyStore, String>() {
                            @Override
                            protected void updateItem(String item, boolean empty) {
                                super.updateItem(item, empty);
                                this.setText(empty ? null : this.getString());
                                // The row is looked up on each update so the colour follows the
                                // KeyStore now shown. Monitored rows (null path) are blue,
                                // keystore rows black, and cells with no item keep their previous
                                // colour.
                                TableRow<KeyStore> currentRow = this.getTableRow();
                                KeyStore key = currentRow.getItem();
                                if (key != null) {
                                    if (key.getPath() == null) {
                                        setTextFill(Color.BLUE);
                                    } else setTextFill(Color.BLACK);
                                }
                            }

                            private String getString() {
                                return this.getItem() == null ? "" : this.getItem();
                            }


                        };
                    }
                });

                main.getKeyStores().clear();
                handleRefresh();
            }
        });

        // This is the factory for the first display. The same anonymous cell body is installed
        // again after refresh, delete, monitor edits, import and URL changes, so a change to the
        // colour rule has to be made in each copy.
        addressColumn.setCellFactory(new Callback<TableColumn<KeyStore, String>, TableCell<KeyStore, String>>() {
            public TableCell<KeyStore, String> call(TableColumn<KeyStore, String> param) {
                return new TableCell<KeyStore, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        this.setText(empty ? null : this.getString());
                        TableRow<KeyStore> currentRow = this.getTableRow();
                        KeyStore key = currentRow.getItem();
                        if (key != null) {
                            if (key.getPath() == null) {
                                setTextFill(Color.BLUE);
                            } else setTextFill(Color.BLACK);
                        }
                    }

                    private String getString() {
                        return this.getItem() == null ? "" : this.getItem();
                    }


                };
            }
        });
    }

    /**
     * Moves a keystore file into walletPath/backup instead of erasing it. Monitored addresses and
     * a missing RPC URL stop the flow early with an alert. A positive on-chain balance asks for an
     * extra confirmation. After a successful move, the table is rebuilt from disk.
     */
    private void handleDeleteKeystore(String path, String address) {

        if (path == null) {
            showAlert(generateBindingString("dialog.message.deleteMonitorAddress"));
            return;
        }

        // The URL is read fresh from preferences because the URL dialog may have changed it since
        // initialize stored rpcurl.
        rpcurl = urlAddressPrefs.get("url", null);
        if (rpcurl == null) {
            showAlert(generateBindingString("alert.message.rulNotRight"));
            return;
        }

        // Preset to true, so a zero balance proceeds without a prompt. Only
        // showDeleteConfirmAlert's cancel button turns it false.
        isDelete = true;
        String walletPath = urlAddressPrefs.get("walletPath", null);
        File file = new File(path);
        try {
            Web3j web3 = Web3j.build(new HttpService(rpcurl));
            // The net_version call is only printed here. The balance query that follows is what
            // decides whether confirmation is needed.
            NetVersion netVersion = web3.netVersion().send();
            System.out.println("Delete Keystore : chain id --" + netVersion.getNetVersion());
            EthGetBalance balance = web3.ethGetBalance(address, DefaultBlockParameterName.LATEST).send();
            BigInteger b = balance.getBalance();
            System.out.println("Delete Keystore : balance --" + b.toString());
            // Only a strictly positive balance asks for confirmation. A zero balance is moved
            // without a prompt.
            // an account that still holds a balance needs an extra confirmation
            if (b.compareTo(BigInteger.ZERO) > 0) {
                showDeleteConfirmAlert();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (isDelete) {
            try {
                // The true flag makes Commons IO create the backup folder on first use. An
                // IOException from the move, such as a file of the same name already in backup, is
                // shown in an alert, and the return leaves the table untouched.
                FileUtils.moveFileToDirectory(file, new File(walletPath + File.separator + "backup" + File.separator), true);
                showAlert(generateBindingString("menu.item.deleteKeystore"), generateBindingString("dialog.message.succeedToDelete"));
            } catch (IOException e) {
                e.printStackTrace();
                showAlert(e.getLocalizedMessage());
                return;
            }

            // The cell factory is reinstalled and the list cleared before handleRefresh, so the
            // moved keystore disappears from the table when the folder is read again.
            addressColumn.setCellFactory(new Callback<TableColumn<KeyStore, String>, TableCell<KeyStore, String>>() {
                public TableCell<KeyStore, String> call(TableColumn<KeyStore, String> param) {
                    return new TableCell<KeyStore, String>() {
                        @Override
                        protected void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            this.setText(empty ? null : this.getString());
                            TableRow<KeyStore> currentRow = this.getTableRow();
                            KeyStore key = currentRow.getItem();
                            if (key != null) {
                                if (key.getPath() == null) {
                                    setTextFill(Color.BLUE);
                                } else setTextFill(Color.BLACK);
                            }
                        }

                        private String getString() {
                            return this.getItem() == null ? "" : this.getItem();
                        }


                    };
                }
            });
            main.getKeyStores().clear();
            handleRefresh();

        }
    }

    /**
     * Re-encrypts one keystore under a new password. The old password must decrypt the current
     * file, the new one must be at least 8 characters and typed twice, and the result overwrites
     * the file of the same name in the wallet folder. Monitored addresses are refused up front.
     */
    private void handleChangePassword(String path) {
        if (path == null) {
            showAlert(generateBindingString("dialog.message.changePasswordMonitorAddress"));
            return;
        }
        Dialog dialog = new Dialog();
        dialog.setTitle(generateBindingString("menu.item.changePassword"));
        // Set the icon (must be included in the project).
        Stage s = (Stage) dialog.getDialogPane().getScene().getWindow();
        // The dialog has no ButtonTypes; the custom buttons close its stage directly. The
        // close-request handler likewise closes the stage itself, so the window's own close
        // control still works.
        EventHandler<WindowEvent> e = event -> s.close();

        s.setOnCloseRequest(e);
        s.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));
        dialog.setHeaderText(null);

        // Set the buttons.
        Button confirmButton = new Button(generateBindingString("dialog.button.confirm"));
        confirmButton.setPrefWidth(70);
        Button cancelButton = new Button(generateBindingString("dialog.button.cancel"));
        cancelButton.setPrefWidth(70);

        // Grid layout: old password in row 0, new in row 1, confirmation in row 2, and the button
        // bar spanning both columns in row 3.
        GridPane grid = new GridPane();
        grid.setGridLinesVisible(false);
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 0, 10));

        HBox hbox = new HBox(confirmButton, cancelButton);
        hbox.setSpacing(15);
        hbox.setAlignment(Pos.CENTER_RIGHT);
        grid.add(hbox, 0, 3, 2, 1);

        PasswordField newPassword = new PasswordField();
        PasswordField oldPassword = new PasswordField();
        PasswordField confirmPassword = new PasswordField();


        grid.add(labelForValue(() -> get("createDialog.label.oldPassword")), 0, 0);
        grid.add(oldPassword, 1, 0);
        grid.add(labelForValue(() -> get("createDialog.label.newPassword")), 0, 1);
        grid.add(newPassword, 1, 1);
        grid.add(labelForValue(() -> get("createDialog.label.confirmPassword")), 0, 2);
        grid.add(confirmPassword, 1, 2);

        dialog.getDialogPane().setContent(grid);

        // Re-encrypt the keystore with the new password when the confirm button is clicked.
        confirmButton.setOnAction(event -> {
                    // The checks are: length first, then the match. For example, "1234567" (7
                    // characters) is rejected before the confirmation is even compared, while
                    // "12345678" entered twice passes both.
                    if (newPassword.getText().length() < 8) {
                        showAlert(generateBindingString("alert.message.new8characters"));
                        return;
                    }
                    if (!(newPassword.getText().equals(confirmPassword.getText()))) {
                        showAlert(generateBindingString("alert.message.notMatch"));
                        return;
                    }
                    try {

                        System.out.println("MainLayoutController : " + path);
                        File file = new File(path);
                        String fileName = file.getName();
                        // Decryption doubles as the check of the old password. A wrong password
                        // raises CipherException, which is reported as an invalid password and
                        // keeps the dialog open for another try.
                        Credentials credentials = WalletUtils.loadCredentials(oldPassword.getText(), path);
                        // The new file is written under the wallet folder using only the original
                        // file name. A keystore in that folder is therefore replaced in place.
                        String filePath = main.pathPrefs.get("walletPath", null);
                        if (filePath != null) {
                            updateKeyStorePassword(newPassword.getText(), credentials.getEcKeyPair(), new File(filePath), fileName);
                        } else {
                            System.out.println("MainLayoutController : file path is null");
                            showAlert(generateBindingString("alert.message.urlEmpty"));
                            return;
                        }
                        showAlert(generateBindingString("alert.message.succeedToChangePassword"));
                        s.close();
                    } catch (CipherException ex) {
                        ex.printStackTrace();
                        showAlert(generateBindingString("alert.message.invalidPasswordProvide"));
                    } catch (IOException ex) {
                        showAlert(ex.getLocalizedMessage() + "\n" + ex.getClass());
                    }
                }

        );

        cancelButton.setOnAction(event -> s.close());

        dialog.show();
    }

    /**
     * Builds a fresh encrypted WalletFile for the same key pair with web3j's standard parameters,
     * then serialises it with Jackson to destinationDirectory/fileName, replacing any file already
     * there. The address is unchanged because the key pair is reused.
     */
    private static void updateKeyStorePassword(String password, ECKeyPair ecKeyPair, File destinationDirectory, String fileName) throws CipherException, IOException {

        ObjectMapper objectMapper = new ObjectMapper();
        WalletFile walletFile = Wallet.createStandard(password, ecKeyPair);

        File destination = new File(destinationDirectory, fileName);
        objectMapper.writeValue(destination, walletFile);
    }

    public Label getStatusMessage() {
        return statusMessage;
    }

    /**
     * Loads the pay window from PayDialogLayout.fxml next to this class and shows it modally. The
     * controller gets the keystore path, this controller and the URL as stored at the moment of
     * opening. A null path is refused with a status message, an alert and a log line.
     */
    private void showPayDialog(String path) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("PayDialogLayout.fxml"));
        Parent parent = null;
        try {
            parent = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("MainLayoutController : " + e.getLocalizedMessage());
        }
        PayDialogController payDialogController = fxmlLoader.getController();

        System.out.println("MainLayoutController : rpcurl in showPayDialog of MainLayoutController : " + urlAddressPrefs.get("url", null));

        if (path == null) {
            statusMessage.setText(generateBindingString("status.string.monitorAddressNotAllowed"));
            showAlert(generateBindingString("status.string.monitorAddressNotAllowed"));
            writeLogFile("pay function not allowed with monitored address");
        } else {
            payDialogController.setPath(path, this, urlAddressPrefs.get("url", null));

            assert parent != null;
            // Fixed at 500 by 200 and not resizable, so the FXML layout has to fit that size.
            Scene scene = new Scene(parent, 500, 200);

            Stage smallStage = new Stage();
            smallStage.initModality(Modality.APPLICATION_MODAL);
            smallStage.setScene(scene);
            // Set the icon (must be included in the project).
            smallStage.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));
            smallStage.setTitle(generateBindingString("menu.item.pay"));
            smallStage.setResizable(false);
            smallStage.showAndWait();
        }
    }

    /**
     * Same flow as showPayDialog, using BatchPayDialogLayout.fxml. The scene below takes its size
     * from the loaded layout, not a fixed one.
     */
    private void showBatchPayDialog(String path) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("BatchPayDialogLayout.fxml"));
        Parent parent = null;
        try {
            parent = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("MainLayoutController : " + e.getLocalizedMessage());
        }
        BatchPayDialogController batchPayDialogController = fxmlLoader.getController();

        System.out.println("MainLayoutController : rpcurl in showBatchPayDialog of MainLayoutController : " + urlAddressPrefs.get("url", null));

        if (path == null) {
            statusMessage.setText(generateBindingString("status.string.monitorAddressNotAllowed"));
            writeLogFile("pay function not allowed with monitored address");
            showAlert(generateBindingString("status.string.monitorAddressNotAllowed"));
        } else {
            batchPayDialogController.setPath(path, this, urlAddressPrefs.get("url", null));

            assert parent != null;

            Scene scene = new Scene(parent);

            Stage smallStage = new Stage();
            smallStage.initModality(Modality.APPLICATION_MODAL);
            smallStage.setScene(scene);
            // Set the icon (must be included in the project).
            smallStage.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));
            smallStage.setTitle(generateBindingString("menu.item.batchPay"));
            smallStage.setResizable(false);
            smallStage.showAndWait();
        }
    }

    /**
     * Same flow as showPayDialog, using TransferAllDialogLayout.fxml and a fixed 500 by 200
     * window. The window title is the same fixed Chinese string as the menu item.
     */
    private void showTransferAllDialog(String path){
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("TransferAllDialogLayout.fxml"));
        Parent parent = null;
        try {
            parent = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("MainLayoutController : " + e.getLocalizedMessage());
        }
        TransferAllDialogControler transferAllDialogControler = fxmlLoader.getController();

        System.out.println("MainLayoutController : rpcurl in showTransferAllDialog of MainLayoutController : " + urlAddressPrefs.get("url", null));

        if (path == null) {
            statusMessage.setText(generateBindingString("status.string.monitorAddressNotAllowed"));
            writeLogFile("pay function not allowed with monitored address");
            showAlert(generateBindingString("status.string.monitorAddressNotAllowed"));
        } else {
            transferAllDialogControler.setPath(path, this, urlAddressPrefs.get("url", null));

            assert parent != null;
            Scene scene = new Scene(parent, 500, 200);

            Stage smallStage = new Stage();
            smallStage.initModality(Modality.APPLICATION_MODAL);
            smallStage.setScene(scene);
            // Set the icon (must be included in the project).
            smallStage.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));
            smallStage.setTitle("由此账号全部转出");
            smallStage.setResizable(false);
            smallStage.showAndWait();
    }
    }


    /**
     * Shows a QR code of the address in the stored format. The new format is derived from the 0x
     * address using the current chainId. If no format has been stored, nothing is shown.
     */
    private void showAddressQRCode(String address) {
        String str = addressFormatPrefs.get("addressFormat", null);
        if (null != str) {
            if ("New address format".equals(str)) {
                File file = generateQRCode(AddressUtil.ethAddress2NewAddress(address, chainId));
                showQRCodeAlert(file, AddressUtil.ethAddress2NewAddress(address, chainId));
            } else {
                File file = generateQRCode(address);
                showQRCodeAlert(file, address);
            }
        }
    }

    /**
     * Asks the node at the stored URL for net_version and stores the reply as chainId, so
     * new-format addresses use the network now selected. On IOException the status line shows the
     * message and null is returned, leaving chainId as it was.
     */
    String getChainID() {
        Web3j web3 = Web3j.build(new HttpService(netPrefs.get("url", null)));
        try {
            NetVersion netVersion = web3.netVersion().send();
            System.out.println("MainLayoutController : net version --" + netVersion.getNetVersion());
            setChainId(netVersion.getNetVersion());
            return netVersion.getNetVersion();
        } catch (IOException e) {
            statusMessage.setText(e.getLocalizedMessage());
        }
        return null;
    }


    /**
     * Called with a recipient address after a transfer. The address cells are rebuilt, and any row
     * whose 0x address contains toAddress is highlighted and gets a fresh balance. The balance is
     * fetched while that cell updates, which happens when the table next lays the row out.
     */
    public void transferAddress(String toAddress) {

        addressColumn.setCellFactory(new Callback<TableColumn<KeyStore, String>, TableCell<KeyStore, String>>() {
            public TableCell<KeyStore, String> call(TableColumn<KeyStore, String> param) {
                return new TableCell<KeyStore, String>() {

                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        this.setText(empty ? null : this.getString());
                        TableRow<KeyStore> currentRow = this.getTableRow();
                        KeyStore key = currentRow.getItem();
                        if (key != null) {
                            // The match is a case-sensitive substring test on the 0x address. A
                            // row whose cell has no item is skipped.
                            if (item != null && key.getFromAddress().contains(toAddress)) {
                                currentRow.setStyle("-fx-background-color:#7fe0ae");
                                BigInteger balance = null;
                                try {
                                    balance = Main.refreshBalance(key.getFromAddress());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                String str = null;
                                if (balance != null) {
                                    // Wei is converted to ether and cut, not rounded, to 6
                                    // decimals. For example, 1234567890123456789 wei becomes
                                    // 1.234567. If the fetch threw, the balance cell is set to
                                    // null and shows empty.
                                    str = Convert.fromWei(balance.toString(), Convert.Unit.ETHER).setScale(6, RoundingMode.FLOOR).toString();
                                }
                                key.balanceProperty().setValue(str);
                            }
                            if (key.getPath() == null) {
                                setTextFill(Color.BLUE);
                            } else setTextFill(Color.BLACK);
                        }
                    }

                    private String getString() {
                        return this.getItem() == null ? "" : this.getItem();
                    }


                };
            }
        });
    }

    /**
     * Attaching Main's list makes the table show whatever the loader adds. The refresh starts only
     * here because the load task needs main.
     */
    public void setMain(Main main) {
        this.main = main;
        keyStoreTable.setItems(main.getKeyStores());
        // The first load starts here, once main is there to load into.
        handleRefresh();
    }

    public void setChainId(String chainId) {
        this.chainId = chainId;
    }

    /**
     * Bound from the FXML; it only opens the create dialog.
     */
    @FXML
    public void handleCreateKeyStore() {
        showCreateKeyStoreDialog();
    }

    /**
     * Collects a password twice and creates a new keystore in the wallet folder on a helper
     * thread. Only a successful run closes the dialog and reports success. A short password or a
     * mismatch leaves the dialog open with an alert.
     */
    private void showCreateKeyStoreDialog() {

        Dialog dialog = new Dialog();
        dialog.setTitle(generateBindingString("button.createKeyStore"));

        // Set the icon (must be included in the project).
        Stage s = (Stage) dialog.getDialogPane().getScene().getWindow();
        EventHandler<WindowEvent> e = event -> s.close();

        s.setOnCloseRequest(e);
        s.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));
        dialog.setHeaderText(generateBindingString("createDialog.string.inputPassword"));



        // Set the buttons.
        Button confirmButton = new Button(generateBindingString("dialog.button.confirm"));
        confirmButton.setPrefWidth(70);
        Button cancelButton = new Button(generateBindingString("dialog.button.cancel"));
        cancelButton.setPrefWidth(70);

        GridPane grid = new GridPane();
        grid.setGridLinesVisible(false);

        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 0, 10));

        HBox hbox = new HBox(confirmButton, cancelButton);
        hbox.setSpacing(15);
        hbox.setAlignment(Pos.CENTER_RIGHT);
        grid.add(hbox, 0, 2, 2, 1);

        PasswordField password = new PasswordField();
        PasswordField confirmPassword = new PasswordField();

        grid.add(labelForValue(() -> get("createDialog.label.password")), 0, 0);
        grid.add(password, 1, 0);
        grid.add(labelForValue(() -> get("createDialog.label.confirmPassword")), 0, 1);
        grid.add(confirmPassword, 1, 1);


        // Enable/Disable login button depending on whether a password was entered.
        password.textProperty().addListener((observable, oldValue, newValue) -> {
            // Blocks a password made only of spaces. Until the first keystroke the button stays
            // enabled, and the length check in the confirm handler then rejects an empty password.
            confirmButton.setDisable(newValue.trim().isEmpty());
        });

        dialog.getDialogPane().setContent(grid);

        // Request focus on the password field by default.
        Platform.runLater(password::requestFocus);

        confirmButton.setOnAction(event -> {
            String password1 = password.getText();
            String password2 = confirmPassword.getText();
            // The minimum length is 8 characters and is checked before equality, so a short
            // password gets the length message even when the two fields differ.
            if (password1.length() < 8) {
                showAlert(generateBindingString("alert.title.createResult"), generateBindingString("alert.message.8characters"));
                return;
            }
            if (password1.equals(password2)) {
                CreateKeyStoreThread createKeyStoreThread = new CreateKeyStoreThread(password1);
                createKeyStoreThread.start();
                // join() blocks the FX thread until the keystore is written and its balance
                // fetched. The dialog closes and reports success only if that worked.
                try {
                    createKeyStoreThread.join();
                    if (!createKeyStoreThread.isCreateSucceed) {
                        showAlert(generateBindingString("alert.title.createResult"), generateBindingString("alert.message.failedCreate"));
                        return;
                    }
                    s.close();
                    showAlert(generateBindingString("alert.title.createResult"), generateBindingString("alert.message.createSucceed"));

                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            } else {
                showAlert(generateBindingString("alert.title.createResult"), generateBindingString("alert.message.notMatch"));
            }
        });

        cancelButton.setOnAction(event -> s.close());

        dialog.show();
    }

    /**
     * Offers Chinese or English in a combo box of translated names. The current choice comes from
     * main.langPrefs: "zh" selects Chinese, while "en", any other value or no value selects
     * English. Confirming sets the I18N locale, stores "zh" or "en" and closes the dialog.
     */
    public void handleSwitchLanguage() {
        String str = null;
        if (main.langPrefs.get("lang", null) != null) {
            String temp = main.langPrefs.get("lang", null);
            switch (temp) {
                case "zh":
                    str = generateBindingString("languageDialog.message.chinese");
                    break;
                case "en":
                    str = generateBindingString("languageDialog.message.english");
                    break;
                default:
                    str = generateBindingString("languageDialog.message.english");
            }
        } else {
            str = generateBindingString("languageDialog.message.english");
        }

        Dialog dialog = new Dialog();
        ComboBox<String> myComboBox = new ComboBox<>();
        myComboBox.getItems().addAll(
                generateBindingString("languageDialog.message.chinese"),
                generateBindingString("languageDialog.message.english"));
        // The combo items and preselection are display strings in the current locale. The confirm
        // handler compares the selection with strings produced the same way, which match because
        // the locale cannot change while the dialog is open.
        myComboBox.setValue(str);
        myComboBox.setMinWidth(200);

        dialog.setTitle(generateBindingString("button.switchLanguage"));
        dialog.setHeaderText(generateBindingString("dialog.string.chooseLang"));
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));

        Button confirmButton = new Button(generateBindingString("dialog.button.confirm"));
        confirmButton.setPrefWidth(70);
        Button cancelButton = new Button(generateBindingString("dialog.button.cancel"));
        cancelButton.setPrefWidth(70);

        GridPane grid = new GridPane();
        grid.setMaxWidth(Double.MAX_VALUE);
        grid.setAlignment(Pos.CENTER_LEFT);
        grid.setPrefWidth(-1);
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 0, 10));

        HBox hbox = new HBox(confirmButton, cancelButton);
        hbox.setSpacing(15);
        hbox.setAlignment(Pos.CENTER_RIGHT);

        Label label2 = new Label(generateBindingString("dialog.string.lang"));
        label2.setPadding(new Insets(0, 20, 0, 0));

        grid.add(myComboBox, 1, 0);
        grid.add(label2, 0, 0);
        grid.add(hbox, 0, 2, 2, 1);


        cancelButton.setOnAction(event -> {
            Node source = (Node) event.getSource();
            Stage curStage = (Stage) source.getScene().getWindow();
            curStage.close();
        });

        dialog.getDialogPane().setContent(grid);

        confirmButton.setOnAction(event -> {
            System.out.println("MainLayoutController : Your choice: " + myComboBox.getSelectionModel().getSelectedItem());
            // I18N.setLocale re-translates every bound text at once. Text set through
            // generateBindingString, such as dialog titles and the network label, stays in the old
            // language until it is set again.
            if (generateBindingString("languageDialog.message.chinese").equals(myComboBox.getSelectionModel().getSelectedItem())) {
                I18N.setLocale(Locale.CHINESE);
                main.langPrefs.put("lang", "zh");
                Node source = (Node) event.getSource();
                Stage curStage = (Stage) source.getScene().getWindow();
                curStage.close();
            } else if (generateBindingString("languageDialog.message.english").equals(myComboBox.getSelectionModel().getSelectedItem())) {
                I18N.setLocale(Locale.ENGLISH);
                main.langPrefs.put("lang", "en");
                Node source = (Node) event.getSource();
                Stage curStage = (Stage) source.getScene().getWindow();
                curStage.close();
            }
            statusMessage.setText(generateBindingString("status.message.switchSucceed"));
        });
        stage.setOnCloseRequest(event -> stage.close());


        dialog.showAndWait();


    }

    /**
     * Edits addresses.txt in the wallet folder, one monitored address per line. Monitored
     * addresses are loaded into the table with a null path. Lines are checked and de-duplicated
     * before the file is rewritten, and the table is then reloaded. A missing wallet path or a
     * failure to create the file aborts with an alert before the dialog opens.
     */
    public void handleAddressMonitor() {
        Dialog dialog = new Dialog();
        dialog.setHeaderText(generateBindingString("dialog.string.enterAddress"));
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));
        stage.setTitle(generateBindingString("button.addAddressMonitor"));

        Button confirmButton = new Button(generateBindingString("dialog.button.confirm"));
        confirmButton.setPrefWidth(70);
        Button cancelButton = new Button(generateBindingString("dialog.button.cancel"));
        cancelButton.setPrefWidth(70);

        Label label = new Label();
        label.setText(generateBindingString("dialog.string.enterYourAddressHereAndEnterToSwitchLine"));
        TextArea textArea = new TextArea();
        textArea.setStyle("-fx-font-family: monospace");

        String path = netPrefs.get("walletPath", null);
        if (path == null) {
            showAlert(generateBindingString("dialog.message.walletPathNull"));
            return;
        }
        File file = null;
        try {
            // The file is created empty on first use so that the read below always has a file to
            // open.
            file = new File(path + File.separator + "addresses.txt");
            if (!file.exists()) {
                boolean isCreated = file.createNewFile();
                if (!isCreated) {
                    showAlert(generateBindingString("dialog.message.createFileFailed"));
                    return;
                }
            }
            String one = FileUtil.readFile(file.getAbsolutePath());
            // Saved files start with a newline, because each entry is written as "\n" plus the
            // address. Dropping the first character makes the text area start at the first
            // address.
            if (one.startsWith("\n")) one = one.substring(1);
            System.out.println("MainLayoutController : " + one);
            textArea.setText(one);
        } catch (IOException e) {
            e.printStackTrace();
        }


        GridPane grid = new GridPane();

        grid.setHgap(20);
        grid.setVgap(20);
        grid.setAlignment(Pos.CENTER_LEFT);
        grid.setPadding(new Insets(20, 20, 0, 20));

        HBox hbox = new HBox(confirmButton, cancelButton);
        hbox.setSpacing(15);
        hbox.setAlignment(Pos.CENTER_RIGHT);

        grid.add(label, 0, 0, 2, 1);
        grid.add(textArea, 0, 1, 2, 1);
        grid.add(hbox, 0, 2, 2, 1);

        confirmButton.setOnAction(event -> {

            // 完成输入后检查地址是否存在，存在 提示，不存在，存入
            // 检查输入地址长度
            // 去除重复地址 -- 输入判断和添加判断


            String str = textArea.getText();
            // Every line is processed in order, and the first bad or duplicate line aborts the
            // whole save with an alert that names its 1-based line number. Blank lines are skipped
            // and are not written back.
            String[] lines = str.split("\n");

            StringBuilder total = new StringBuilder();
            for (int i = 0; i < lines.length; i++) {
                int line = i + 1;
                String one = lines[i].trim();

                if (one.equals("")) {
                    System.out.println("MainLayoutController : String " + line + " is null ");
                } else {

                    // Accepted shapes are 39 characters starting with "NEW", or 42 characters
                    // starting with "0x" (0x plus 40 hex digits). Both wrong-prefix cases share
                    // one message. For example, a 41-character line gets the length message with
                    // its line number and the length 41.
                    if (one.length() == 39) {
                        if (!one.startsWith("NEW")) {
                            String message = String.format(generateBindingString("dialog.message.lineWrongAddressStartNew"), line);
                            showAlert(message);
                            return;
                        }
                    } else if (one.length() == 42) {
                        if (!one.startsWith("0x")) {
                            String message = String.format(generateBindingString("dialog.message.lineWrongAddressStartNew"), line);
                            showAlert(message);
                            return;
                        }
                    } else if (one.length() == 0) {

                    } else {
                        String message = String.format(generateBindingString("dialog.message.lineWrongAddressLength"), line, one.length());
                        showAlert(message);
                        return;
                    }

                    ObservableList<KeyStore> keyStores = keyStoreTable.getItems();
                    String temp;
                    // NEW addresses are converted to the 0x form, and 0x ones lowered, so they can
                    // be compared with the keystore addresses in the table and the saved lines.
                    if (one.startsWith("NEW")) {
                        temp = AddressUtil.newAddress2ethAddress(one);
                    } else temp = one.toLowerCase();
                    // Only rows with a file path are compared, so an address already monitored in
                    // the table does not count as a clash. A line whose 0x form equals a keystore
                    // address is refused.
                    for (KeyStore keyStore : keyStores) {
                        String tempAddress = keyStore.getFromAddress();
                        if (keyStore.getPath() != null && temp.equals(tempAddress)) {
                            String message = String.format(generateBindingString("dialog.message.lineDuplicateWithKeystore"), line, one);
                            showAlert(message);
                            return;
                        }
                    }

                    // Each earlier accepted line is compared in its 0x form, so a NEW address and
                    // the 0x address it stands for count as duplicates. The leading empty entry
                    // from the initial "\n" never matches a real address.
                    String tempTotal = total.toString();
                    String[] tempSplit = tempTotal.split("\n");
                    for (String aTempSplit : tempSplit) {
                        if (aTempSplit.startsWith("NEW")) {
                            aTempSplit = AddressUtil.newAddress2ethAddress(aTempSplit);
                        }
                        if (aTempSplit.equals(temp)) {
                            String message = String.format(generateBindingString("dialog.message.lineDuplicateWithMonitoredAddress"), line, one);
                            showAlert(message);
                            return;
                        }
                    }

                    // 0x addresses are stored lowercase and NEW addresses as typed. This is the
                    // form the duplicate checks above expect when they read entries back.
                    if (!one.startsWith("NEW")) {
                        total.append("\n").append(one.toLowerCase());
                    } else total.append("\n").append(one);

                    System.out.println("MainLayoutController : String " + i + " *" + one + "* ");
                }
            }
            File file1 = new File(path + File.separator + "addresses.txt");

            // The file is truncated and rewritten with only the accepted lines, so deleting a line
            // from the text area removes that address from monitoring.
            try (PrintStream ps = new PrintStream(new FileOutputStream(file1))) {
                ps.print(total);//往文件里写入字符串
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            addressColumn.setCellFactory(new Callback<TableColumn<KeyStore, String>, TableCell<KeyStore, String>>() {
                public TableCell<KeyStore, String> call(TableColumn<KeyStore, String> param) {
                    return new TableCell<KeyStore, String>() {
                        @Override
                        protected void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            this.setText(empty ? null : this.getString());
                            TableRow<KeyStore> currentRow = this.getTableRow();
                            KeyStore key = currentRow.getItem();
                            if (key != null) {
                                if (key.getPath() == null) {
                                    setTextFill(Color.BLUE);
                                    System.out.println("MainLayoutController : not keystore");
                                } else setTextFill(Color.BLACK);
                            }
                        }

                        private String getString() {
                            return this.getItem() == null ? "" : this.getItem();
                        }


                    };
                }
            });
            // The reload rebuilds the table from the keystore folder and the rewritten addresses
            // file. It runs before the dialog closes.
            main.getKeyStores().clear();
            handleRefresh();

            Node source = (Node) event.getSource();
            Stage curStage = (Stage) source.getScene().getWindow();
            curStage.close();
        });
        cancelButton.setOnAction(event -> {
            Node source = (Node) event.getSource();
            Stage curStage = (Stage) source.getScene().getWindow();
            curStage.close();
        });
        stage.setOnCloseRequest(event -> stage.close());

        dialog.getDialogPane().setContent(grid);
        dialog.showAndWait();
    }

    /**
     * Shows the log file in a read-only, wrapping text area scrolled to the end. The clear button
     * truncates the file and reloads the area. The check on logPath aborts before any UI is built.
     */
    public void handleShowLog() {

        Dialog dialog = new Dialog();
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));
        stage.setTitle(generateBindingString("button.showLog"));

        Button confirmButton = new Button(generateBindingString("dialog.button.confirm"));
        confirmButton.setPrefWidth(70);
        Button clearButton = new Button(generateBindingString("dialog.button.clear"));

        TextArea textArea = new TextArea();
        textArea.setPrefRowCount(20);
        textArea.setPrefColumnCount(65);
        textArea.setEditable(false);
        textArea.setWrapText(true);


        if (logPath == null){
            showAlert(generateBindingString("alert.message.logUrlIsNull"));
            return;
        }

        loadLogFile(textArea);


        GridPane grid = new GridPane();

        grid.setHgap(20);
        grid.setVgap(20);
        grid.setAlignment(Pos.CENTER_LEFT);
        grid.setPadding(new Insets(20, 20, 0, 20));

        HBox hbox = new HBox(clearButton, confirmButton);
        hbox.setSpacing(15);
        hbox.setAlignment(Pos.CENTER_RIGHT);

        grid.add(textArea, 0, 0, 2, 1);
        grid.add(hbox, 0, 1, 2, 1);

        confirmButton.setOnAction(event -> {

            Node source = (Node) event.getSource();
            Stage curStage = (Stage) source.getScene().getWindow();
            curStage.close();
        });

        // Opening the stream without append truncates the file to zero bytes. The empty append and
        // close only finish that write before the area is reloaded.
        clearButton.setOnAction(event -> {
            File file = null;
            try {
                file = new File(logPath + File.separator + "NewPayDesktop_log.txt");
                FileOutputStream fop = new FileOutputStream(file);
                OutputStreamWriter writer = new OutputStreamWriter(fop, StandardCharsets.UTF_8);
                writer.append("");
                writer.close();
                loadLogFile(textArea);
            } catch (IOException e) {
                e.printStackTrace();
            }

        });
        stage.setOnCloseRequest(event -> stage.close());

        dialog.getDialogPane().setContent(grid);
        dialog.show();
        // This runs after show, when the text area has a skin. It moves the view to the newest
        // lines, which loadLogFile's scroll-bar lookup cannot do before the dialog is displayed.
        textArea.setScrollTop(Double.MAX_VALUE);

    }

    /**
     * Creates the log file if it is missing, then loads it into the given area with the first
     * leading newline dropped. The vertical scroll bar is found by CSS lookup, which yields null
     * until the area is rendered, hence the guard.
     */
    private void loadLogFile(TextArea textArea) {
        File file;
        try {
            file = new File(logPath + File.separator + "NewPayDesktop_log.txt");
            if (!file.exists()) {
                boolean isCreated = file.createNewFile();
                if (!isCreated) {
                    showAlert(generateBindingString("dialog.message.createFileFailed"));
                    return;
                }
            }
            String one = FileUtil.readFile(file.getAbsolutePath());
            if (one.startsWith("\n")) one = one.substring(1);
            textArea.setText(one);

            ScrollBar scrollBar = (ScrollBar) textArea.lookup(".scroll-bar:vertical");
            if (scrollBar != null) {
                scrollBar.setValue(scrollBar.getMax());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends content to the named file using the platform's default charset. Errors are printed
     * and swallowed, so logging never interrupts the caller. The finally block closes the writer
     * whether or not the write succeeded.
     */
    private static void write(String file, String content) {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file, true)));
            out.write(content);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each log line looks like "yyyy-MM-dd HH:mm:ss:SSS:  message" plus a newline, with
     * milliseconds after the last colon. It is appended to NewPayDesktop_log.txt in the temp
     * directory.
     */
    public void writeLogFile(String logMessage) {
        File file = new File(logPath + File.separator + "NewPayDesktop_log.txt");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        String sd = sdf.format(new Date());
        write(file.getAbsolutePath(), sd + ":  " + logMessage + "\n");
    }

    /**
     * Accepts one or more ASCII letters or digits and nothing else. For example, "abc123" passes,
     * while "abc 123", "" and null fail.
     */
    private Boolean isValid(String password) {
        return password != null && password.matches("[A-Za-z0-9]+");
    }

    /**
     * Has web3j write a new keystore into the given folder and returns its File, building the path
     * with the separator for Windows or other systems. Any exception is printed and null is
     * returned. CreateKeyStoreThread then fails when it tries to load that null file, which leaves
     * isCreateSucceed false.
     */
    private File createKeyStoreMethod(String password, String path) {
        File file = null;
        try {

            String fileName = WalletUtils.generateNewWalletFile(password, new File(path), true);

            if (System.getProperty("os.name").startsWith("Windows")) {
                file = new File(path + "\\" + fileName);
                System.out.println("MainLayoutController : " + file.getName());
            } else {
                file = new File(path + "/" + fileName);
                System.out.println("MainLayoutController : " + file.getName());
            }


        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("MainLayoutController : " + e.getLocalizedMessage());
        }
        return file;

    }

    /**
     * Copies a chosen keystore JSON file into the wallet folder, then reloads the table. Content
     * that is not JSON, is empty, or has no "address" field is rejected with a different alert for
     * each. A target file that already exists is reported as already imported, and nothing is
     * written.
     */
    public void handleImportKeyStore() {
        FileChooser fileChooser = new FileChooser();
        File selectedFile = fileChooser.showOpenDialog(null);
        StringBuilder str = new StringBuilder();

        if (selectedFile != null) {
            BufferedReader reader = null;
            try {
                System.out.println("MainLayoutController : 以行为单位读取文件内容，一次读一整行：");
                reader = new BufferedReader(new FileReader(selectedFile));
                String tempString;
                // 一次读入一行，直到读入null为文件结束
                int line = 1;
                // readLine drops the line breaks and the lines are joined without separators. The
                // stored copy is therefore the original JSON collapsed onto one line, which still
                // parses the same.
                while ((tempString = reader.readLine()) != null) {
                    // 显示行号
                    System.out.println("MainLayoutController : line " + line + ": " + tempString);
                    line++;
                    str.append(tempString);
                }

                JSONObject jsonStr = null;
                try {
                    jsonStr = JSONObject.parseObject(String.valueOf(str));
                } catch (Exception e) {
                    showAlert(generateBindingString("alert.message.notFile"));
                    return;
                }
                // The null or empty check runs only after parsing succeeded. It separates an empty
                // selection from a malformed one.
                if (jsonStr == null || "".equals(String.valueOf(str))) {
                    showAlert(generateBindingString("alert.message.empty"));
                    return;
                }
                System.out.println("MainLayoutController : json " + jsonStr.toJSONString());

                if (jsonStr.get("address") == null) {
                    showAlert(generateBindingString("alert.message.notKeystoreFile"));
                    return;
                }

                String filePath;

                // Names starting with "UTC" are kept and get ".json" appended if missing:
                // "UTC--abc" becomes "UTC--abc.json". Any other name is replaced by a generated
                // UTC-stamped name, so the imported file follows the same naming rule either way.
                if (!selectedFile.getName().startsWith("UTC")) {
                    filePath = generateFileName(jsonStr);
                } else {
                    if (selectedFile.getName().endsWith(".json")) {
                        filePath = main.pathPrefs.get("walletPath", null) + File.separator + selectedFile.getName();
                    } else
                        filePath = main.pathPrefs.get("walletPath", null) + File.separator + selectedFile.getName() + ".json";
                }
                File jsonFile = new File(filePath);
                if (!jsonFile.exists()) {
                    // createNewFile returns false if the file appeared in the meantime. That case
                    // is reported as a failed create, not as a duplicate import.
                    if (jsonFile.createNewFile()) {
                        FileOutputStream outStream = new FileOutputStream(jsonFile);
                        String content = String.valueOf(str);
                        outStream.write(content.getBytes());
                        outStream.close();
                        addressColumn.setCellFactory(new Callback<TableColumn<KeyStore, String>, TableCell<KeyStore, String>>() {
                            public TableCell<KeyStore, String> call(TableColumn<KeyStore, String> param) {
                                return new TableCell<KeyStore, String>() {

                                    @Override
                                    protected void updateItem(String item, boolean empty) {
                                        super.updateItem(item, empty);
                                        this.setText(empty ? null : this.getString());
                                        TableRow<KeyStore> currentRow = this.getTableRow();
                                        KeyStore key = currentRow.getItem();
                                        if (key != null) {
                                            if (key.getPath() == null) {
                                                setTextFill(Color.BLUE);
                                            } else setTextFill(Color.BLACK);
                                        }
                                    }

                                    private String getString() {
                                        return this.getItem() == null ? "" : this.getItem();
                                    }


                                };
                            }
                        });
                        main.getKeyStores().clear();
                        handleRefresh();
                        statusMessage.setText(generateBindingString("status.message.importSucceed"));
                        showAlert(generateBindingString("alert.title.createResult"), generateBindingString("status.message.importSucceed"));
                    } else {
                        showAlert(generateBindingString("alert.message.failedCreate"));
                    }
                } else {
                    showAlert(generateBindingString("alert.message.alreadyImport"));
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds a keystore-style name: "UTC--", the date, "T", the time with hyphens, a fraction
     * printed as nanoseconds and the zone id, then "--", the address and ".json". The time is
     * taken in UTC, so the zone id is the UTC offset id.
     */
    private String generateFileName(JSONObject jsonStr) {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("'UTC--'yyyy-MM-dd'T'HH-mm-ss.nVV'--'");
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        String timestamp = now.format(format);

        // Wrapping the value in a File and taking getName keeps only its last path segment. A
        // plain address string passes through unchanged.
        String address = new File(jsonStr.get("address").toString()).getName();

        return main.pathPrefs.get("walletPath", null) + File.separator + timestamp + address + ".json";
    }

    /**
     * Creates a keystore file in walletPath, reads its address back with the same password,
     * fetches its balance and adds a row to the table. Any exception is printed and leaves
     * isCreateSucceed false.
     */
    class CreateKeyStoreThread extends Thread {
        private String password;
        /**
         * Written by run and read by the FX thread after join. The join call makes the write
         * visible, so no extra synchronisation is needed for this flag.
         */
        private boolean isCreateSucceed = false;

        CreateKeyStoreThread(String password) {
            this.password = password;
        }

        /**
         * Steps: create the file, decrypt it with the same password to get the address, fetch and
         * format the balance (floored to 6 decimals), append a KeyStore row and refresh the table.
         * Success is flagged only after every step has completed.
         */
        public void run() {
            try {
                File file = createKeyStoreMethod(password, main.pathPrefs.get("walletPath", null));
                Credentials credentials = WalletUtils.loadCredentials(
                        password,
                        file);
                String address = credentials.getAddress();

                BigInteger i = Main.refreshBalance(address);
                String str = Convert.fromWei(i.toString(), Convert.Unit.ETHER).setScale(6, RoundingMode.FLOOR).toString();

                main.getKeyStores().add(new KeyStore(address, AddressUtil.ethAddress2NewAddress(address, chainId),
                        file.getAbsolutePath(), str));
                keyStoreTable.refresh();
                isCreateSucceed = true;

            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("MainLayoutController : " + e.getLocalizedMessage());
            }
        }

    }

    /**
     * Loads the wallet folder whose path is read from netPrefs, logs start and end, and enables
     * the refresh button again. setPathService below reads the path from main.pathPrefs instead and
     * leaves the button alone.
     */
    private Service refreshService = new Service() {
        @Override
        protected Task createTask() {
            return new Task() {
                @Override
                protected Void call() {
                    // The path is read on the worker thread at each run, so a walletPath stored
                    // just before the refresh is used.
                    String path = netPrefs.get("walletPath", null);
                    try {
                        System.out.println("MainLayoutController : start traverse");
                        updateMessage(generateBindingString("status.message.loading"));
                        writeLogFile("start loading wallet");
                        main.traverseWalletFolder(path);
                        writeLogFile("wallet loaded");
                        updateMessage(generateBindingString("status.message.loaded"));

                    } catch (Exception e) {
                        e.printStackTrace();
                        updateMessage(e.getClass().getName() + " " + e.getLocalizedMessage());
                        writeLogFile("error : " + e.getClass().getName() + " " + e.getLocalizedMessage());
                        System.out.println("MainLayoutController : " + e.getClass().getName());
                        System.out.println("MainLayoutController : " + e.getLocalizedMessage());
                        // The refresh button is re-enabled on the FX thread on both the error and
                        // the success path. handleRefresh disabled it, and nothing else turns it
                        // back on after a refresh.
                        Platform.runLater(() -> refreshButton.setDisable(false));
                        return null;
                    }
                    Platform.runLater(() -> refreshButton.setDisable(false));

                    System.out.println("MainLayoutController : service end");
                    return null;

                }
            };
        }
    };

    /**
     * Disables the refresh button, then starts a fresh run of refreshService unless one is in
     * progress. In that case the button stays disabled until the running task re-enables it. reset
     * is needed because a Service that has finished cannot be started again.
     */
    void handleRefresh() {
        refreshButton.setDisable(true);

        if (!refreshService.isRunning()) {
            // The status line shows only the text before the first comma of each service message.
            // For example, "java.io.IOException x, y" is shown as "java.io.IOException x".
            refreshService.messageProperty().addListener((observable, oldValue, newValue) -> statusMessage.setText(newValue.split(",")[0]));
            System.out.println("MainLayoutController : refreshing");

            refreshService.reset();
            refreshService.start();

        } else {
            System.out.println("MainLayoutController : service is still running");
        }
    }

    /**
     * Used after a new wallet directory is chosen. Unlike refreshService, it writes no log lines and only
     * shows IOException messages in the status bar; other exceptions are just printed.
     */
    private Service setPathService = new Service() {
        @Override
        protected Task createTask() {
            return new Task() {
                @Override
                protected Void call() {
                    // Reads the path that showSetPathDialog has just stored through
                    // main.pathPrefs.
                    String path = main.pathPrefs.get("walletPath", null);
                    try {
                        updateMessage(generateBindingString("status.message.loading"));
                        main.traverseWalletFolder(path);
                        updateMessage(generateBindingString("status.message.loaded"));

                    } catch (IOException e) {
                        e.printStackTrace();
                        updateMessage(e.getClass().getName() + " " + e.getLocalizedMessage());
                        System.out.println("MainLayoutController : " + e.getClass().getName() + " " + e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
        }
    };

    public void handleSetPath(ActionEvent actionEvent) {
        showSetPathDialog(actionEvent);
        System.out.println("MainLayoutController : " + main.pathPrefs.get("walletPath", null));
    }

    /**
     * Shows a directory chooser owned by the window of the clicked control. If a folder is chosen,
     * it is stored as walletPath, the table is emptied and setPathService reloads it. If no folder
     * is chosen, nothing changes. If the service is still running, the new path is stored but no
     * new load starts.
     */
    private void showSetPathDialog(ActionEvent event) {

        DirectoryChooser directoryChooser = new DirectoryChooser();
        Node source = (Node) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();

        File dir = directoryChooser.showDialog(stage);
        if (dir != null) {
            System.out.println("MainLayoutController : dir" + dir.getAbsolutePath());
            // Stored before the load starts, because the service's task reads walletPath from
            // preferences rather than taking it as an argument.
            main.pathPrefs.put("walletPath", dir.getAbsolutePath());
            main.getKeyStores().clear();
            keyStoreTable.refresh();
            if (!setPathService.isRunning()) {
                setPathService.messageProperty().addListener((observable, oldValue, newValue) -> statusMessage.setText(newValue.split(",")[0]));
                setPathService.reset();
                setPathService.start();
            }
        }
    }

    /**
     * Lets the user choose between new-format and 0x addresses. The choice is stored under
     * "addressFormat", the address column is switched to the matching KeyStore property, and the
     * table is redrawn. A radio button is preselected from the stored value, or the new format
     * when none is stored.
     */
    public void handleSetAddressFormat() {

        Dialog dialog = new Dialog();
        dialog.setHeaderText(generateBindingString("dialog.string.chooseFormat"));
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));
        stage.setTitle(generateBindingString("button.setAddressFormat"));

        Button confirmButton = new Button(generateBindingString("dialog.button.confirm"));
        confirmButton.setPrefWidth(70);
        Button cancelButton = new Button(generateBindingString("dialog.button.cancel"));
        cancelButton.setPrefWidth(70);

        GridPane grid = new GridPane();

        grid.setHgap(20);
        grid.setVgap(20);
        grid.setAlignment(Pos.CENTER_LEFT);
        grid.setPadding(new Insets(20, 20, 0, 20));

        HBox hbox = new HBox(confirmButton, cancelButton);
        hbox.setSpacing(15);
        hbox.setAlignment(Pos.CENTER_RIGHT);

        RadioButton rb1 = new RadioButton();
        rb1.setPadding(new Insets(0, 80, 0, 0));
        rb1.setToggleGroup(group);
        // The user data strings must match exactly the values tested in initialize, in the copy
        // menu action and in showAddressQRCode. Renaming one without the others would make those
        // places fall back to other branches.
        rb1.setUserData("New address format");
        rb1.setText(generateBindingString("addressFormatDialog.message.newformataddress"));

        RadioButton rb2 = new RadioButton();
        rb2.setToggleGroup(group);
        rb2.setUserData("Original address format");
        rb2.setText(generateBindingString("addressFormatDialog.message.originalFormatAddress"));

        // The stored format is read here through main.urlPrefs, while the confirm handler writes
        // it through addressFormatPrefs.
        String addressFormat = main.urlPrefs.get("addressFormat", null);
        if (addressFormat != null) {
            switch (addressFormat) {
                case "New address format":
                    rb1.setSelected(true);
                    break;
                case "Original address format":
                    rb2.setSelected(true);
                    break;
            }
        } else rb1.setSelected(true);


        grid.add(rb1, 0, 0);
        grid.add(rb2, 0, 1);
        grid.add(hbox, 0, 2, 2, 1);

        confirmButton.setOnAction(event -> {
            // The selected toggle is cast to RadioButton because the radio buttons are the only
            // toggles this dialog adds to the group.
            RadioButton selectedRadio = (RadioButton) group.getSelectedToggle();
            if (selectedRadio.getUserData() != null) {
                System.out.println("MainLayoutController : selected :" + selectedRadio.getUserData());
                String str = selectedRadio.getUserData().toString();
                if ("New address format".equals(str)) {
                    addressFormatPrefs.put("addressFormat", "New address format");
                    System.out.println("MainLayoutController : " + addressFormatPrefs.get("addressFormat", "empty"));
                    addressColumn.setCellValueFactory(cellData -> cellData.getValue().newAddressProperty());
                    keyStoreTable.refresh();

                    Node source = (Node) event.getSource();
                    Stage curStage = (Stage) source.getScene().getWindow();
                    curStage.close();

                } else if ("Original address format".equals(str)) {
                    addressFormatPrefs.put("addressFormat", "Original address format");
                    System.out.println("MainLayoutController : " + addressFormatPrefs.get("addressFormat", "empty"));

                    addressColumn.setCellValueFactory(cellData -> cellData.getValue().fromAddressProperty());
                    keyStoreTable.refresh();

                    Node source = (Node) event.getSource();
                    Stage curStage = (Stage) source.getScene().getWindow();
                    curStage.close();


                }
            }
        });


        cancelButton.setOnAction(event -> {
            Node source = (Node) event.getSource();
            Stage curStage = (Stage) source.getScene().getWindow();
            curStage.close();
        });
        stage.setOnCloseRequest(event -> stage.close());

        dialog.getDialogPane().setContent(grid);
        dialog.showAndWait();
    }

    /**
     * Opens the RPC URL dialog modally with this controller and the current URL. After it closes,
     * the chain id is re-read from whatever URL is now stored and the address cells are rebuilt,
     * so new-format addresses can pick up the new network.
     */
    public void handleSetUrl() {

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("URLDialogLayout.fxml"));
        Parent parent = null;
        try {
            parent = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("MainLayoutController : " + e.getLocalizedMessage());
        }
        URLDialogControler urlDialogControler = fxmlLoader.getController();
        urlDialogControler.setMainLayoutController(this);
        urlDialogControler.setUrl(urlAddressPrefs.get("url", null));
        System.out.println("MainLayoutController : " + urlAddressPrefs.get("url", null));
        assert parent != null;
        Scene scene = new Scene(parent);

        Stage smallStage = new Stage();
        smallStage.initModality(Modality.APPLICATION_MODAL);
        smallStage.setScene(scene);
        // Set the icon (must be included in the project).
        smallStage.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));
        smallStage.setTitle(generateBindingString("button.setRPCUrl"));
        smallStage.setResizable(false);
        smallStage.showAndWait();

        // getChainID handles IOException itself. This catch covers anything else thrown, for
        // example while building the client, so closing the URL dialog never fails.
        try {
            getChainID();
        } catch (Exception e) {
            e.printStackTrace();
        }

        addressColumn.setCellFactory(new Callback<TableColumn<KeyStore, String>, TableCell<KeyStore, String>>() {
            public TableCell<KeyStore, String> call(TableColumn<KeyStore, String> param) {
                return new TableCell<KeyStore, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        this.setText(empty ? null : this.getString());
                        TableRow<KeyStore> currentRow = this.getTableRow();
                        KeyStore key = currentRow.getItem();
                        if (key != null) {
                            if (key.getPath() == null) {
                                setTextFill(Color.BLUE);
                            } else setTextFill(Color.BLACK);
                        }
                    }

                    private String getString() {
                        return this.getItem() == null ? "" : this.getItem();
                    }


                };
            }
        });
    }

    /**
     * Opens the wallet folder in a file manager. On Linux it starts nautilus directly, elsewhere
     * it uses AWT Desktop.open. If no path is stored, nothing happens, and launch errors are only
     * printed.
     */
    public void handleShowWalletDir() {
        String str = main.pathPrefs.get("walletPath", null);
        if (str != null) {
            try {
                if (System.getProperty("os.name").startsWith("Linux")) {
                    Runtime.getRuntime().exec(new String[]{"nautilus", str});
                } else {
                    Desktop.getDesktop().open(new File(str));
                }
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("MainLayoutController : " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Opens the product's about page. On Linux this goes through x-www-browser, elsewhere through
     * AWT Desktop.browse. Any failure is printed, not shown.
     */
    public void handleAboutNewPay() {
        try {
            if (System.getProperty("os.name").startsWith("Linux")) {
                Runtime.getRuntime().exec("x-www-browser https://www.wallet-app.example/about/");
            } else {
                Desktop.getDesktop().browse(new URI("https://www.wallet-app.example/about/"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("MainLayoutController : " + e.getLocalizedMessage());
        }
    }

    /**
     * Encodes the text as a 200 by 200 QR code with a UTF-8 hint and writes it as JPEG to test.jpg
     * in the temp directory. Each call overwrites the previous image. Any failure is printed, and
     * the returned File may be null or point to an incomplete image.
     */
    private File generateQRCode(String address) {

        String tempPath = System.getProperty("java.io.tmpdir");
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        Map<EncodeHintType, String> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        File file = null;
        try {
            BitMatrix bitMatrix = multiFormatWriter.encode(address,
                    BarcodeFormat.QR_CODE, 200, 200, hints);
            // 生成图片
            file = new File(tempPath, "test.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                MatrixToImageWriter.writeToStream(bitMatrix, "jpg", out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("MainLayoutController : " + e.getLocalizedMessage());
        }
        return file;
    }

    /**
     * Shows the QR image as the dialog graphic, with the address text under the translated
     * caption. A single confirm ButtonType lets the blocking showAndWait return when it is
     * clicked.
     */
    private void showQRCodeAlert(File file, String address) {
        Dialog dialog = new Dialog();
        dialog.setTitle(generateBindingString("menu.item.show"));
        dialog.setHeaderText(generateBindingString("showQRDialog.string.scan"));
        String str = generateBindingString("showQRDialog.string.address");
        dialog.setContentText(str + address);
        // The image is loaded through a "file:" URL built from the absolute path of the temp JPEG.
        Image image = new Image("file:" + file.getAbsolutePath());
        ImageView imageView = new ImageView();
        imageView.setImage(image);
        imageView.fitHeightProperty();
        dialog.setGraphic(imageView);

        // Set the icon (must be included in the project).
        Stage s = (Stage) dialog.getDialogPane().getScene().getWindow();
        s.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));

        // Set the button types.
        ButtonType confirmButtonType = new ButtonType(generateBindingString("dialog.button.confirm"), ButtonBar.ButtonData.RIGHT);
        dialog.getDialogPane().getButtonTypes().add(confirmButtonType);
        dialog.showAndWait();
    }

    /**
     * Blocking information alert with a caller-chosen title. The default buttons are replaced by
     * one translated confirm button, and the window gets the app icon.
     */
    public void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));
        ButtonType confirmButtonType = new ButtonType(generateBindingString("dialog.button.confirm"), ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(confirmButtonType);
        alert.showAndWait();
    }

    /**
     * Same as the two-argument form, but with the generic translated alert title.
     */
    void showAlert(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(generateBindingString("alert.title"));
        alert.setHeaderText(null);
        alert.setContentText(message);
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));
        ButtonType confirmButtonType = new ButtonType(generateBindingString("dialog.button.confirm"), ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(confirmButtonType);
        alert.showAndWait();
    }

    /**
     * Modal prompt used by handleDeleteKeystore when the account still holds funds. Its only
     * output is the isDelete field, which the confirm button sets to true and the cancel button to
     * false. The caller reads that field after showAndWait returns.
     */
    void showDeleteConfirmAlert() {
        Dialog<String> alert = new Dialog<>();
        alert.setTitle(generateBindingString("alert.title"));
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

        label.setText(generateBindingString("dialog.message.youHaveBalanceInThisAccount"));


        HBox hbox = new HBox(okButton, cancelButton);
        hbox.setSpacing(15);
        hbox.setAlignment(Pos.BOTTOM_RIGHT);

        grid.add(label, 0, 0, 1, 2);
        grid.add(hbox, 0, 1, 1, 2);

        grid.setPrefHeight(-1);
        alert.getDialogPane().setContent(grid);

        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("org/ixribex/newpay/desktop/image/ic_launcher.png"));
        // The dialog has no ButtonTypes, so these buttons close its stage themselves and record
        // the choice in isDelete first.
        cancelButton.setOnAction(event -> {
            isDelete = false;
            stage.close();
        });
        okButton.setOnAction(event -> {
            isDelete = true;
            stage.close();
        });

        alert.showAndWait();
    }

    /**
     * Puts plain text on the system clipboard through AWT. No clipboard owner is registered, so no
     * callback arrives when another program replaces the contents.
     */
    private static void setClipboardString(String text) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable trans = new StringSelection(text);
        clipboard.setContents(trans, null);
    }

    /**
     * Returns the current translation of key once. The text does not follow later locale changes,
     * unlike a bound property, so anything set with it keeps the language that was active when it
     * was set.
     */
    public String generateBindingString(String key) {

        return createStringBinding(() -> get(key)).getValue();
    }
}
