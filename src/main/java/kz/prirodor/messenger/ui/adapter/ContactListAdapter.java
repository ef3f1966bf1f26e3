/*
 * RecyclerView adapter that shows a list of Chatable contacts in contact_item rows and tracks
 * which ones are selected. Each row view binds its contact together with the shared selection set,
 * and views are reset when recycled. When an ItemActionListener is given, every new row gets click
 * and long-click handlers that pass the row's item to it.
 */
package kz.prirodor.messenger.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import kz.prirodor.messenger.listeners.ItemActionListener;
import kz.prirodor.messenger.model.Chatable;
import kz.prirodor.messenger.ui.view.ListItemView;
import kz.salem.R;

public class ContactListAdapter extends RecyclerView.Adapter
{
    private List contacts;

    /**
     * Shared with every bound row and returned by getSelected; as a copy-on-write set, iterating
     * it never throws when entries are toggled during the iteration.
     */
    private Set selected;

    ItemActionListener listener;

    public ContactListAdapter(List<Chatable> contacts)
    {
        this.selected = new CopyOnWriteArraySet<Chatable>();
        this.contacts = contacts;
        this.listener = null;
    }

    public ContactListAdapter(List<Chatable> contacts, ItemActionListener listener)
    {
        this(contacts);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so an id changes when a contact moves in the list.
        return position;
    }

    public void toggleSelection(Chatable contact)
    {
        // remove returns false when the contact was not selected, so one call flips its state;
        // e.g. toggling contact A twice leaves it unselected.
        if(!selected.remove(contact))
        {
            selected.add(contact);
        }
    }

    public ContactViewHolder createContactHolder(ViewGroup parent, int viewType)
    {
        View convertView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_item, parent, false);

        ListItemView listItemView = (ListItemView)convertView;

        // Without a listener rows get no handlers, since both click handlers call the listener
        // directly.
        if (listener != null)
        {
            listItemView.setOnClickListener(new ContactClickListener(this));
            listItemView.setOnLongClickListener(new ContactLongClickListener(this));
        }
        return new ContactViewHolder(listItemView);
    }

    public void recycleHolder(ContactViewHolder holder)
    {
        holder.getView().reset();
    }

    public void bindContact(ContactViewHolder holder, int position)
    {
        Chatable contact = (Chatable)contacts.get(position);

        ListItemView listItemView = holder.getView();
        listItemView.bind(contact, selected);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindContact((ContactViewHolder)holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((ContactViewHolder)holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContactHolder(parent, viewType);
    }

    public Set getSelected() {
        return selected;
    }
}
