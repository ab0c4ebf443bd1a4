/*
 * Renders episode chat messages for the base EpisodeMessagesAdapter, picking a "mine" or "others"
 * layout per message. Own balloons are tinted with the app's selection color and others with a
 * fixed color. _hydrateView fills in author, emoji-converted text, relative time and avatar. It
 * then sets the delete and retry buttons and the actions panel from the base class's permission
 * checks and the message's "actionsVisible" metadata, and dims the balloon while actions are open
 * or a send is pending or failed.
 */
package com.telmezo.custom.chat;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.emojione.Emojione;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.formatters.DateTimeFormatter;
import com.telmezo.lib.messages.EpisodeMessagesAdapter;
import com.telmezo.lib.util.ViewUtil;

public class ChatMessagesAdapter extends EpisodeMessagesAdapter {

    private int _normalColor = 0xffebebeb;
    /**
     * Replaced by setSelectedColor, which redraws every row so a skin change reaches balloons
     * already on screen.
     */
    private int _selectionColor;

    public ChatMessagesAdapter(int episodeId, boolean canModify, int selectionColor) {
        super(episodeId, canModify);
        _selectionColor = selectionColor;
    }

    /**
     * Set the selected color
     *
     * @param color the new color
     */
    public void setSelectedColor(int color) {
        _selectionColor = color;
        notifyDataSetChanged();
    }

    @Override
    protected int _getItemTypeCount() {
        // Two view types, whose ordinals match _getItemType, so a recycled row always has the
        // layout its message needs.
        return MessageType.values().length;
    }

    @Override
    protected int _getItemType(EpisodeMessage message) {
        return _isMine(message) ? MessageType.MINE.ordinal() : MessageType.OTHERS.ordinal();
    }

    @Override
    protected int _getResource(EpisodeMessage message) {
        return _isMine(message) ? R.layout.chat_item_mine : R.layout.chat_item_others;
    }

    @Override
    protected long _getItemId(EpisodeMessage message) {
        return message.getMessageId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    protected void _hydrateView(EpisodeMessage message, View view) {
        View $baloon = _getViewElementById(view, R.id.chat_item_baloon, View.class);
        View $baloonArrow = _getViewElementById(view, R.id.chat_item_baloon_arrow, View.class);
        View $baloonActions = _getViewElementById(view, R.id.chat_item_actions, View.class);
        ImageView $authorImage = _getViewElementById(view, R.id.chat_item_author_image, ImageView.class);
        TextView $authorName = _getViewElementById(view, R.id.chat_item_author_name, TextView.class);
        TextView $messageText = _getViewElementById(view, R.id.chat_item_message_text, TextView.class);
        TextView $messageTime = _getViewElementById(view, R.id.chat_item_message_time, TextView.class);
        ImageView $messageStatus = _getViewElementById(view, R.id.chat_item_status, ImageView.class);
        Button $deleteButton = _getViewElementById(view, R.id.chat_item_delete_button, Button.class);
        Button $retryButton = _getViewElementById(view, R.id.chat_item_retry_button, Button.class);

        // Propagate the list position to the buttons
        $deleteButton.setTag(R.id.list_view_position, view.getTag(R.id.list_view_position));
        $retryButton.setTag(R.id.list_view_position, view.getTag(R.id.list_view_position));

        // Set the text data
        $authorName.setText(message.getAuthorFullname());
        $messageText.setText(Emojione.shortnameToUnicode(message.getText(), true));
        $messageTime.setText(DateTimeFormatter.formatTimeAgo(view.getContext(), message.getCreatedAt().getTime()));

        // Set image placeholder first, then load the image
        $authorImage.setImageResource(R.drawable.common_user_placeholder);
        // The placeholder is set first so a recycled row never shows the previous author's image
        // while the new one loads or when there is no URL.
        if (message.getAuthorImageUrl() != null) {
            ImageLoader.getInstance().displayImage(message.getAuthorImageUrl(), $authorImage);
        }

        // Apply colors
        int color = _isMine(message) ? _selectionColor : _normalColor;
        // MULTIPLY tints the balloon drawable with the chosen color instead of replacing its
        // pixels.
        $baloon.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        $baloonArrow.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        // Define button and actions visibility
        boolean mayDelete = _canDelete(message);
        boolean mayRetry = _canRetry(message);
        boolean mayOpenActions = mayDelete || mayRetry;
        // Actions show only if some action is allowed and the message was flagged open; a missing
        // flag counts as closed.
        boolean showActions = mayOpenActions && message.getMetadata("actionsVisible", Boolean.class, false);

        // Setup handlers
        $deleteButton.setOnClickListener(mayDelete ? DELETE_CLICK_HANDLER : null);
        $deleteButton.setVisibility(mayDelete ? View.VISIBLE : View.GONE);

        $retryButton.setOnClickListener(mayRetry ? RETRY_CLICK_HANDLER : null);
        $retryButton.setVisibility(mayRetry ? View.VISIBLE : View.GONE);

        $baloonActions.setVisibility(showActions ? View.VISIBLE : View.GONE);

        // Long click opens actions only when delete or retry is possible, while a tap on the row
        // or the panel always closes them.
        view.setOnLongClickListener(mayOpenActions ? OPEN_ACTIONS_HANDLER : null);
        view.setOnClickListener(CLOSE_ACTIONS_HANDLER);
        $baloonActions.setOnClickListener(CLOSE_ACTIONS_HANDLER);

        // Balloon is dimmed while actions are shown
        float opacity = showActions ? 0.25f : 1.0f;

        // Setup status (pending and failed sends are dimmed too)
        switch (message.getMetadata("status", EpisodeMessage.Status.class)) {
            case SENDING:
            case DELETING:
                opacity = 0.25f;
                $messageStatus.setImageResource(R.drawable.spinner_white);
                $messageStatus.setVisibility(View.VISIBLE);
                break;

            case SEND_FAILURE:
                opacity = 0.25f;
                $messageStatus.setImageResource(R.drawable.chat_icon_error);
                $messageStatus.setVisibility(View.VISIBLE);
                break;

            case SEND_SUCCESS:
            case DELETE_SUCCESS:
                // Resource 0 clears the status icon so a recycled row loses any spinner or error
                // mark.
                $messageStatus.setImageResource(0);
                $messageStatus.setVisibility(View.GONE);
                break;

            case DELETE_FAILURE:
                // A failed delete shows the error icon but keeps full opacity, unlike a failed
                // send.
                $messageStatus.setImageResource(R.drawable.chat_icon_error);
                $messageStatus.setVisibility(View.VISIBLE);
                break;
        }

        ViewUtil.applyAlphaToView($baloon, opacity);
        ViewUtil.applyAlphaToView($baloonArrow, opacity);
    }

    private enum MessageType {
        MINE,
        OTHERS
    }
}
