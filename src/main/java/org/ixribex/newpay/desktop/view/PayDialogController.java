package org.ixribex.newpay.desktop.view;

/**
 * The pay dialog: the transfer-all dialog's fields and flow under the pay layout.
 */
public class PayDialogController extends TransferAllDialogControler {
}
