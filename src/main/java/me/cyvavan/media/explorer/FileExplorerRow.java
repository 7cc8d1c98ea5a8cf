/*
 * A holder of view references filled once from an inflated row by resource id; any id the row's
 * layout lacks leaves its field null, since findViewById returns null for it.
 */
package me.cyvavan.media.explorer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import me.cyvavan.vplayer.t.plugs.upnp.R;

/** The views of one row of file_explorer_browsing_row, looked up once and kept in the row's tag. */
public class FileExplorerRow {
	public TextView name;
	public View info;
	public TextView size;
	public TextView duration;
	public ImageView icon;

	public FileExplorerRow(View row) {
		name = row.findViewById(R.id.name);
		info = row.findViewById(R.id.info);
		size = row.findViewById(R.id.size);
		duration = row.findViewById(R.id.duration);
		icon = row.findViewById(R.id.icon);
	}
}
