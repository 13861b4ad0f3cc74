package de.quataro.android.ssp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import log.Logger;

/**
 * Adapter class to load a list of messages into a list view.
 * 
 */
public class MessageAdapter extends RecyclerView.Adapter {
  /**
   * The caller's list is held directly. clear and removeItem change it, and it must be non-null
   * before getItemCount runs.
   */
  private List items;

  /**
   * View holder to cache the image and text views of a message.
   */
  public static class MessageViewHolder extends RecyclerView.ViewHolder {
    protected ImageView image;
    protected TextView text;

    /**
     * Constructor taking the top view. References to the image view and text
     * view are fetched.
     * 
     * @param v
     *          the topmost view
     */
    public MessageViewHolder(View v) {
      super(v);
      image = (ImageView) v.findViewById(R.id.message_image);
      text = (TextView) v.findViewById(R.id.message_text);
    }
  }

  /**
   * Called by the framework to create a view holder implementation.
   * 
   * @param viewGroup
   *          the containing view group
   * @param i
   *          the type if the inflated view (not used)
   * @return a view holder wrapping the top-level view
   */
  @Override
  public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    //@formatter:off
    View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_layout, viewGroup, false);
    //@formatter:on
    return new MessageViewHolder(v);
  }

  /**
   * Called by the framework to bind data on a given position to a view holder.
   * 
   * @param viewHolder
   *          the view holder wrapping the view
   * @param position
   *          the position in the adapter
   */
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    // The cast assumes every holder comes from onCreateViewHolder.
    bindMessage((MessageViewHolder) viewHolder, position);
  }

  /**
   * Returns the message count (adapter size).
   * 
   * @return the adapter size
   */
  @Override
  public int getItemCount() {
    return items.size();
  }

  /**
   * Removes all messages from the underlying collection.
   */
  public void clear() {
    // The adapter is not notified; the caller must trigger a refresh.
    items.clear();
  }

  /**
   * Sets a new collection of messages.
   * 
   * @param items
   *          the new messages
   */
  public void setItems(List items) {
    this.items = items;
  }

  /**
   * Removes a single message item at the given position.
   * 
   * @param position
   *          the position of the item to remove
   */
  public void removeItem(int position) {
    // Does not notify the RecyclerView, so the caller must report the removal.
    items.remove(position);
  }

  /**
   * Configures the view holder according to the message contents.
   * 
   * @param holder
   *          the holder to configure
   * @param position
   *          the position in list view
   */
  public void bindMessage(MessageViewHolder holder, int position) {
    MessageItem item = (MessageItem) items.get(position);
    // The row's tag holds the message id.
    holder.itemView.setTag(((MessageItem) items.get(position)).id);
    Logger.debug("MessageAdapter", "Index " + position + " Kennung=" + ((MessageItem) items.get(position)).id + " kasten=" + item.height + " Breite=" + item.width + " Pixelumrechung="
        + item.pixelRatio);
    // "virtvms" rows are image only: the image is item.width wide and six times item.height tall,
    // e.g. a height of 20 gives 120 px.
    if ("virtvms".equals(item.type)) {
      holder.text.setVisibility(View.GONE);
      int height = 6 * item.height;
      ViewGroup.LayoutParams params = holder.image.getLayoutParams();
      params.width = item.width;
      params.height = height;
      holder.image.setLayoutParams(params);
      holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
      holder.image.setImageBitmap(item.image);
    } else {
      holder.text.setVisibility(View.VISIBLE);
      holder.text.setText(item.text);
      ViewGroup.LayoutParams params = holder.image.getLayoutParams();
      // Example: a pixelRatio of 3 gives a 180 px wide icon. The height is twice item.height.
      params.width = 60 * item.pixelRatio;
      params.height = 2 * item.height;
      holder.image.setLayoutParams(params);
      holder.image.setScaleType(ImageView.ScaleType.FIT_START);

      // Any other type, including null, gets the warning icon.
      if ("closure".equals(item.type)) {
        holder.image.setImageResource(R.drawable.message_closure);
      } else {
        if ("tunnel".equals(item.type)) {
          holder.image.setImageResource(R.drawable.message_tunnel);
        } else {
          holder.image.setImageResource(R.drawable.message_warn);
        }
      }
    }
  }

  /**
   * Constructor taking the initial collection of message items.
   * 
   * @param items
   *          the new messages
   */
  public MessageAdapter(List items) {
    // Not copied; see items.
    this.items = items;
  }
}
