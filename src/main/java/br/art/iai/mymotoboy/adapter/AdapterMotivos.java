package br.art.iai.mymotoboy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.art.iai.mymotoboy.R;
import br.art.iai.mymotoboy.model.MotivoData;

import java.lang.ref.WeakReference;

/**
 * Lists reason choices. The selected row's text is white and the rest are light blue.
 */
public class AdapterMotivos extends ArrayAdapter<MotivoData> {

	// Array of the MotivoData class with data
	private MotivoData[] mMotivos = null;
	// Weak reference call context
	final WeakReference<Context> mWeakCtx;

	private int mSelPos;

	public AdapterMotivos(Context context, int layoutResourceId, MotivoData[] motivos) {

		super(context, layoutResourceId, motivos);

		// Held weakly, but getView dereferences it directly, so the context must still exist while
		// the list is drawn.
		mWeakCtx = new WeakReference<Context>(context);
		mMotivos = motivos;
		mSelPos = 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// If the layout is null then a new layout will be made using this
		// information
		if (row == null) {
			// Use of the LayoutInflater class to inflate the layout for the
			// specific item
			LayoutInflater inflater = (LayoutInflater) mWeakCtx.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.lista_motivos, parent, false);
		}

		// Get the item into the list data object
		MotivoData motivo = mMotivos[position];
		// Entries missing text or code are not bound and keep whatever the reused row showed.
		if (motivo != null && motivo.getTexto() != null && motivo.getCodigo() != null) {
			// Find text view to show and update it with the text
			TextView tvReasonItem = (TextView) row.findViewById(R.id.tvReasonItem1);
			tvReasonItem.setText(motivo.getTexto());
			tvReasonItem.setTextColor((position == mSelPos) ? mWeakCtx.get().getResources().getColor(R.color.MYMOTOBOY_WHITE) : mWeakCtx.get().getResources()
					.getColor(R.color.MYMOTOBOY_LIGHTBLUE));
		}
		// Return the view to the activity
		return row;
	}

	/**
	 * Does not redraw. The caller must refresh the list for the colour change to appear.
	 */
	public void setSelected(int position) {
		mSelPos = position;
	}
}
