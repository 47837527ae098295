/*
 * Shows the explanation dialog the permission library asks for when permissions are requested
 * again. The requested permissions are turned into readable names and listed inside the
 * permission_rationale text, and the user chooses between going on and cancelling. The dialog is
 * not cancelable, so back or an outside tap does not close it and the user has to pick one of the
 * two buttons.
 */
package com.solrovio.solrovio.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.solrovio.solrovio.R;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

/**
 * 权限被拒绝后再次申请时的说明对话框：继续申请或取消
 */
public class RuntimeRationale implements Rationale<List<String>> {

    @Override
    public void showRationale(Context context, List<String> permissions, final RequestExecutor executor) {
        List<String> permissionNames = Permission.transformText(context, permissions);
        // TextUtils.join puts a newline between names, so two permissions read as two lines in the
        // message.
        String message = context.getString(R.string.permission_rationale, TextUtils.join("\n", permissionNames));

        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(R.string.permissions_dialog)
                .setMessage(message)
                .setPositiveButton(R.string.go_on, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executor.execute();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executor.cancel();
                    }
                })
                .show();
    }
}
