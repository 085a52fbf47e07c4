/*
 * Lets the user pick which network endpoint the desktop wallet talks to, chosen from fixed test
 * and main network addresses or a custom address, and saves the choice through the main layout
 * controller. The loader calls initialize, which joins every radio button to one toggle group and
 * gives each a key. setUrl preselects the button matching the stored address. onOkButton turns the
 * selected key back into an address and network kind, writes both to the shared preferences,
 * updates the network label, reloads key stores and closes the window.
 */
package org.ixribex.newpay.desktop.view;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.ixribex.newpay.desktop.Model.KeyStore;
import org.ixribex.newpay.desktop.Utils.I18N;

public class URLDialogControler implements Initializable {

    @FXML
    Label lb_testNet;

    @FXML
    RadioButton rb_test_rpc2;
    @FXML
    RadioButton rb_test_rpc3;

    @FXML
    Label lb_mainNet;

    @FXML
    RadioButton rb_main_cn;
    @FXML
    RadioButton rb_main_hk;
    @FXML
    RadioButton rb_main_global;


    @FXML
    Label lb_custom;

    @FXML
    RadioButton rb_custom;
    @FXML
    TextField tf_custon;


    @FXML
    Button btn_ok;
    @FXML
    Button btn_cancel;

    /**
     * Keeps the six radio buttons mutually exclusive; onOkButton reads its selected toggle, and
     * each button's user data string is the key that onOkButton switches on.
     */
    private final ToggleGroup mGroup = new ToggleGroup();
    /**
     * Must be set through setMainLayoutController before OK is pressed, since onOkButton
     * dereferences it on every path.
     */
    private MainLayoutController mainLayoutController;

    void setUrl(String url){
        if (url!=null){
            System.out.println("url "+url);
            // Matching is exact, so the same address with a trailing slash falls to the custom
            // case.
            switch (url){
                case "https://rpc2.test-chain.example":
                    rb_test_rpc2.setSelected(true);
                    break;
                case "https://rpc3.test-chain.example":
                    rb_test_rpc3.setSelected(true);
                    break;
                case "https://cn.rpc.main-chain.example":
                    rb_main_cn.setSelected(true);
                    break;
                case "https://hk.rpc.main-chain.example":
                    rb_main_hk.setSelected(true);
                    break;
                case "https://global.rpc.main-chain.example":
                    rb_main_global.setSelected(true);
                    break;
                default:
                    tf_custon.setText(url);
                    rb_custom.setSelected(true);
                    break;
            }
        }else {
            rb_main_cn.setSelected(true);
        }
    }

    void setMainLayoutController(MainLayoutController mainLayoutController) {
        this.mainLayoutController = mainLayoutController;
        System.out.println("mainLayoutController");
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Bind the localized texts
        btn_ok.textProperty().bind(I18N.createStringBinding(() -> I18N.get("dialog.button.confirm")));
        btn_cancel.textProperty().bind(I18N.createStringBinding(()->I18N.get("dialog.button.cancel")));

        lb_custom.textProperty().bind(I18N.createStringBinding(()->I18N.get("dialog.label.customLabel")));

        // Each user data key must equal a case label in onOkButton; a key with no case reaches
        // default there and saves nothing, yet the dialog still refreshes and closes.
        rb_test_rpc2.setToggleGroup(mGroup);
        rb_test_rpc2.setUserData("rpc2");
        rb_test_rpc3.setToggleGroup(mGroup);
        rb_test_rpc3.setUserData("rpc3");
        rb_main_cn.setToggleGroup(mGroup);
        rb_main_cn.setUserData("cn");
        rb_main_hk.setToggleGroup(mGroup);
        rb_main_hk.setUserData("hk");
        rb_main_global.setToggleGroup(mGroup);
        rb_main_global.setUserData("global");
        rb_custom.setToggleGroup(mGroup);
        rb_custom.setUserData("custom");

    }

    /**
     * Validates the choice, stores the address under "url" and the network kind under "net", then
     * reloads and closes. It returns early with the window still open when the input is rejected.
     */
    public void onOkButton(ActionEvent event) {
        RadioButton selectedRadio = (RadioButton) mGroup.getSelectedToggle();
        // Null when no button is selected, for example if setUrl was never called and the user
        // chose nothing.
        if (selectedRadio ==null){
            mainLayoutController.showAlert(mainLayoutController.generateBindingString("alert.message.urlEmpty"));
            return;
        }
        String str = selectedRadio.getUserData().toString();
        switch (str){
            case "rpc2":
                mainLayoutController.urlAddressPrefs.put("url","https://rpc2.test-chain.example");
                mainLayoutController.netPrefs.put("net","test");
                // Blue marks the test network, red the main network and green a custom endpoint.
                // Both test buttons share one label text, and all three main buttons share
                // another.
                mainLayoutController.lb_netMessage.setTextFill(Color.BLUE);
                mainLayoutController.lb_netMessage.setText(mainLayoutController.generateBindingString("net.label.netMessage.test"));
                break;
            case "rpc3":
                mainLayoutController.urlAddressPrefs.put("url","https://rpc3.test-chain.example");
                mainLayoutController.netPrefs.put("net","test");
                mainLayoutController.lb_netMessage.setTextFill(Color.BLUE);
                mainLayoutController.lb_netMessage.setText(mainLayoutController.generateBindingString("net.label.netMessage.test"));
                break;
            case  "cn":
                mainLayoutController.urlAddressPrefs.put("url","https://cn.rpc.main-chain.example");
                mainLayoutController.netPrefs.put("net","main");
                mainLayoutController.lb_netMessage.setTextFill(Color.RED);
                mainLayoutController.lb_netMessage.setText(mainLayoutController.generateBindingString("net.label.netMessage.main"));
                break;
            case  "hk":
                mainLayoutController.urlAddressPrefs.put("url","https://hk.rpc.main-chain.example");
                mainLayoutController.netPrefs.put("net","main");
                mainLayoutController.lb_netMessage.setTextFill(Color.RED);
                mainLayoutController.lb_netMessage.setText(mainLayoutController.generateBindingString("net.label.netMessage.main"));
                break;
            case  "global":
                mainLayoutController.urlAddressPrefs.put("url","https://global.rpc.main-chain.example");
                mainLayoutController.netPrefs.put("net","main");
                mainLayoutController.lb_netMessage.setTextFill(Color.RED);
                mainLayoutController.lb_netMessage.setText(mainLayoutController.generateBindingString("net.label.netMessage.main"));
                break;
            case "custom":
                if (tf_custon.getText().isEmpty()){
                    mainLayoutController.showAlert(mainLayoutController.generateBindingString("alert.message.urlEmpty"));
                    return;
                }else if (!tf_custon.getText().startsWith("http")){
                    mainLayoutController.showAlert(mainLayoutController.generateBindingString("alert.message.rulNotRight"));
                    return;
                }

                mainLayoutController.urlAddressPrefs.put("url",tf_custon.getText());
                mainLayoutController.netPrefs.put("net","custom");
                mainLayoutController.lb_netMessage.setTextFill(Color.GREEN);
                mainLayoutController.lb_netMessage.setText(mainLayoutController.generateBindingString("net.label.netMessage.custom"));
                break;
            default:break;

        }
        System.out.println("net "+mainLayoutController.netPrefs.get("net",null));
        System.out.println("url "+mainLayoutController.urlAddressPrefs.get("url",null));

        // Runs only after the preferences are written, so the cleared key store list is refilled
        // by handleRefresh after the new address is saved.
        mainLayoutController.main.getKeyStores().clear();
        mainLayoutController.handleRefresh();
        // Finds the window through the button that fired the event, so the dialog needs no stored
        // reference to its own Stage.
        Node source = (Node) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();

        // Runs after the window has closed, so a failure cannot reopen the dialog. Any exception
        // from fetching the chain id or setting the cell factory is written to the main status
        // message and not rethrown.
        try {
            mainLayoutController.setChainId(mainLayoutController.getChainID());
            // Replaces the address column's cells. Empty rows show no text, and a row with a null
            // address shows an empty string.
            mainLayoutController.addressColumn.setCellFactory(new Callback<TableColumn<KeyStore, String>, TableCell<KeyStore, String>>() {

                @Override
                public TableCell<KeyStore, String> call(TableColumn<KeyStore, String> param) {
                    TableCell<KeyStore, String> cell = new TableCell<KeyStore,String>(){
                        @Override
                        protected void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            setText(empty ? null : getString());
                        }

                        private String getString() {
                            return getItem() == null ? "" : getItem();
                        }
                    };
                    return cell;
                }
            });
        } catch (Exception e) {
            mainLayoutController.statusMessage.setText(e.getClass().getName() + " " + e.getLocalizedMessage());
        }
    }

    /**
     * Closes the window without touching the preferences, the label or the key store list.
     */
    public void onCancelButton(ActionEvent event) {
        Node source = (Node) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }
}
