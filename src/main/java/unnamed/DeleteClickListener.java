/*
 * Click handler for a list row's delete control that asks for confirmation in an alert dialog
 * before reporting the row position to a DeleteListener. Title and message are public fields, so a
 * caller can replace the default prompt before the click happens.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.at.lock.R;

public class DeleteClickListener implements View.OnClickListener {
	private Context context;
	private int position;
	
	public DeleteListener listener = null;
	public String title = "提示";
	public String message = "确定要删除？";
	private String keyName;
	
	public DeleteClickListener(int position, Context context, String keyName) {
		super();

		this.position = position;
		this.context = context;
		this.keyName = keyName;
	}

	@Override
	public void onClick(View v) {
		// Clicks on views with any other id are ignored.
		if (v.getId() == R.id.delete) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// With no listener set, confirming only closes the dialog.
					if (listener != null) {
						listener.onDelete(position);
					}
				}
			});
			builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
				
			});
			builder.show();
		}
	}
}
