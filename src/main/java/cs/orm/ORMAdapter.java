/*
 * Shows every stored row of one DBObject subclass in a list view. The constructor loads all rows
 * once through ORMHelper.loadAll, and later database changes are not picked up. getView reuses a
 * recycled view or inflates the layout, calling onNewView only for a freshly inflated view, then
 * bind fills it. The default layout is simple_list_item_1, and the default bind writes toString
 * into rows that are TextViews.
 */
package cs.orm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter from ORM data to the ListView 
 *
 * @param <T> DBObject type
 */
public class ORMAdapter<T extends DBObject> extends BaseAdapter {

	/**
	 * The constructor replaces this initial list with the loaded one.
	 */
	private List<T> _objects = new ArrayList<T>();
	private LayoutInflater _inflater;
	private int layout_id;

	public ORMAdapter(Context context, Class<T> cls, int layout_id) {
		_objects = ORMHelper.<T> loadAll(cls);
		_inflater = LayoutInflater.from(context);
		this.layout_id = layout_id;
	}

	public ORMAdapter(Context context, Class<T> cls) {
		this(context, cls, android.R.layout.simple_list_item_1);
	}

	@Override
	public int getCount() {
		return _objects.size();
	}

	@Override
	public T getItem(int position) {
		return _objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the database _id as the row id, which is why hasStableIds returns true.
		return getItem(position).id();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	protected void bind(View row, T data) {
		if (row instanceof TextView) {
			((TextView) row).setText(data.toString());
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// onNewView runs once per inflated view, not on recycled ones, so per-view setup belongs
		// there and per-row data belongs in bind.
		if (v == null) {
			v = _inflater.inflate(layout_id, parent, false);
			onNewView(v);
		}
		bind(v, getItem(position));
		return v;
	}

	/**
	 * Returns the adapter's own list, not a copy.
	 */
	public List<T> getItems() {
		return _objects;
	}

	/**
	 * Called, when new View is created. 
	 * @param new_view
	 */
	protected void onNewView(View new_view) {
	};
}
