package com.torletro.you.activity.chatdialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.you.R;
import com.torletro.you.sticker.view.GifImageView;

/**
 * Inflates chat message bubble layouts and binds their views into a holder.
 */
public class ChatBubbleViews {

	/**
	 * Send bubbles bind no avatar or name view. Each method below assigns its own full set of
	 * holder fields. Any field a method does not assign keeps whatever an earlier inflation left
	 * in it, so a reused holder can still point into an older bubble's views.
	 */
	public static class SendViews {

		/**
		 * Every view looked up here must exist in this layout, or the matching holder field is
		 * null.
		 */
		public static View inflateSendText(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			// The parent only supplies layout params here; the view comes back unattached, and the
			// caller decides where it goes.
			View view = inflater.inflate(R.layout.u_view_item_send_text_msg, parent, false);

			// read count
			holder.readCountText = (TextView) view.findViewById(R.id.ChatMessageReadCountTextView);
			// message content, it should be clickable
			holder.contentText = (TextView) view.findViewById(R.id.ChatMessageContentTextView);
			// text content Area
			holder.textContentArea = view.findViewById(R.id.TextContentArea);
			// time stamp
			holder.timeText = (TextView) view.findViewById(R.id.ChatMessageTimeTextView);
			// content layout
			holder.contentLayout = view.findViewById(R.id.ChatMessageContentLayout2);
			// send fail image
			holder.sendFailImage = (ImageView) view.findViewById(R.id.ChatMessageSendFail);
			// send progressing bar
			holder.sendingProgressView = view.findViewById(R.id.sendingProgressbar);
			// check box
			holder.checkBoxView = view.findViewById(R.id.itemCheckBox);
			return view;
		}

		/**
		 * The sticker image doubles as contentLayout, so anything applied to contentLayout acts on
		 * the sticker view itself, with no wrapper around it.
		 */
		public static View inflateSendSticker(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.u_view_item_send_sticker_msg, parent, false);

			// read count
			holder.readCountText = (TextView) view.findViewById(R.id.ChatMessageReadCountTextView);
			// sticker content
			holder.stickerImage = (ImageView) view.findViewById(R.id.ChatMessageContentStickerView);
			// time stamp
			holder.timeText = (TextView) view.findViewById(R.id.ChatMessageTimeTextView);
			// schedule send mask
			holder.scheduleSendMask = view.findViewById(R.id.scheduleSendMask);

			// sticker content
			holder.contentLayout = holder.stickerImage;
			// ttl
			holder.ttlText = (TextView) view.findViewById(R.id.ttl);
			// explode image
			holder.explodeImage = (ImageView) view.findViewById(R.id.explode);
			// send fail image
			holder.sendFailImage = (ImageView) view.findViewById(R.id.ChatMessageSendFail);
			// send progressing bar
			holder.sendingProgressView = view.findViewById(R.id.sendingProgressbar);
			// check box
			holder.checkBoxView = view.findViewById(R.id.itemCheckBox);
			return view;
		}

		/**
		 * This mirrors the static sticker bubble, with a GifImageView as content, but no send-fail
		 * image is bound for it.
		 */
		public static View inflateSendAnimSticker(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.u_view_item_send_anim_sticker_msg, parent, false);

			// read count
			holder.readCountText = (TextView) view.findViewById(R.id.ChatMessageReadCountTextView);
			// sticker content
			holder.gifImage = (GifImageView) view.findViewById(R.id.ChatMessageContentGifView);
			// time stamp
			holder.timeText = (TextView) view.findViewById(R.id.ChatMessageTimeTextView);
			// schedule send mask
			holder.scheduleSendMask = view.findViewById(R.id.scheduleSendMask);

			// sticker content
			holder.contentLayout = holder.gifImage;
			// ttl
			holder.ttlText = (TextView) view.findViewById(R.id.ttl);
			// explode image
			holder.explodeImage = (ImageView) view.findViewById(R.id.explode);
			// send progressing bar
			holder.sendingProgressView = view.findViewById(R.id.sendingProgressbar);
			// check box
			holder.checkBoxView = view.findViewById(R.id.itemCheckBox);
			return view;
		}

		/**
		 * This binds the same fields as inflateSendSticker but inflates the animated-PNG layout,
		 * which must use the same view ids.
		 */
		public static View inflateSendAnimPngSticker(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.u_view_item_send_animpng_sticker_msg, parent, false);

			// read count
			holder.readCountText = (TextView) view.findViewById(R.id.ChatMessageReadCountTextView);
			// sticker content
			holder.stickerImage = (ImageView) view.findViewById(R.id.ChatMessageContentStickerView);
			// time stamp
			holder.timeText = (TextView) view.findViewById(R.id.ChatMessageTimeTextView);
			// schedule send mask
			holder.scheduleSendMask = view.findViewById(R.id.scheduleSendMask);

			// sticker content
			holder.contentLayout = holder.stickerImage;
			// ttl
			holder.ttlText = (TextView) view.findViewById(R.id.ttl);
			// explode image
			holder.explodeImage = (ImageView) view.findViewById(R.id.explode);
			// send fail image
			holder.sendFailImage = (ImageView) view.findViewById(R.id.ChatMessageSendFail);
			// send progressing bar
			holder.sendingProgressView = view.findViewById(R.id.sendingProgressbar);
			// check box
			holder.checkBoxView = view.findViewById(R.id.itemCheckBox);
			return view;
		}

		/**
		 * The photo view doubles as contentLayout. The progress bar lookup must succeed, since
		 * setMax is called on its result at once.
		 */
		public static View inflateSendPhoto(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.u_view_item_send_photo_msg, parent, false);

			// read count
			holder.readCountText = (TextView) view.findViewById(R.id.ChatMessageReadCountTextView);
			// photo content
			holder.photoImage = (ImageView) view.findViewById(R.id.ChatMessageContentPhotoView);
			// time stamp
			holder.timeText = (TextView) view.findViewById(R.id.ChatMessageTimeTextView);
			// progress bar
			holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
			// Progress on this bar runs from 0 to 200, so a value of 100 shows half full.
			// ProgressBar clamps anything above 200 to full, so callers must scale to this range,
			// not 0..100.
			holder.progressBar.setMax(200);
			// comment icon and text
			holder.commentText = (TextView) view.findViewById(R.id.commentStringText);
			// This cast requires ChatPhotoCommentCntView to be a RelativeLayout in this layout, or
			// inflation fails with ClassCastException.
			holder.commentLayout = (RelativeLayout) view.findViewById(R.id.ChatPhotoCommentCntView);
			// schedule send mask
			holder.scheduleSendMask = view.findViewById(R.id.scheduleSendMask);

			// photo content
			holder.contentLayout = holder.photoImage;
			// ttl
			holder.ttlText = (TextView) view.findViewById(R.id.ttl);
			// explode image
			holder.explodeImage = (ImageView) view.findViewById(R.id.explode);
			// send fail image
			holder.sendFailImage = (ImageView) view.findViewById(R.id.ChatMessageSendFail);
			// send progressing bar
			holder.sendingProgressView = view.findViewById(R.id.sendingProgressbar);
			// check box
			holder.checkBoxView = view.findViewById(R.id.itemCheckBox);
			return view;
		}

		/**
		 * Only contentRelativeLayout is bound here, not contentLayout; contentLayout keeps any
		 * earlier value. The text lives under the replyText id, not ChatMessageContentTextView.
		 */
		public static View inflateSendReplyText(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.u_view_item_send_reply_text, parent, false);
			// check box
			holder.checkBoxView = view.findViewById(R.id.itemCheckBox);
			// read count
			holder.readCountText = (TextView) view.findViewById(R.id.ChatMessageReadCountTextView);
			// message content, it should be clickable
			holder.contentText = (TextView) view.findViewById(R.id.replyText);
			// reply message
			holder.replyMessageText = (TextView) view.findViewById(R.id.replyMessage);
			// reply avatar
			holder.replyAvatarImage = (ImageView) view.findViewById(R.id.replyAvatar);
			// time stamp
			holder.timeText = (TextView) view.findViewById(R.id.ChatMessageTimeTextView);
			// content layout
			holder.contentRelativeLayout = (RelativeLayout) view.findViewById(R.id.contentLayout);
			// send fail image
			holder.sendFailImage = (ImageView) view.findViewById(R.id.ChatMessageSendFail);
			// send progressing bar
			holder.sendingProgressView = view.findViewById(R.id.sendingProgressbar);
			return view;
		}

		/**
		 * The post card's icons and play image are set in code after lookup, so heartIcon,
		 * textIcon, downloadIcon and imageViewPlay must all exist in this layout, or these calls
		 * throw NullPointerException.
		 */
		public static View inflateSendBcPost(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.u_view_item_send_bc_post, parent, false);
			// check box
			holder.checkBoxView = view.findViewById(R.id.itemCheckBox);
			// read count
			holder.readCountText = (TextView) view.findViewById(R.id.ChatMessageReadCountTextView);
			// content layout
			holder.contentRelativeLayout = (RelativeLayout) view.findViewById(R.id.contentLayout);
			// time stamp
			holder.timeText = (TextView) view.findViewById(R.id.ChatMessageTimeTextView);

			// content text
			holder.contentText = (TextView) view.findViewById(R.id.content);
			// cover image
			holder.coverImage = (ImageView) view.findViewById(R.id.cover);
			// video play button image
			holder.playButtonImage = (ImageView) view.findViewById(R.id.imageViewPlay);
			// like count text
			holder.likeCountText = (TextView) view.findViewById(R.id.likeCnt);
			// comment count text
			holder.commentCountText = (TextView) view.findViewById(R.id.commentCnt);
			// circle count text
			holder.circleCountText = (TextView) view.findViewById(R.id.circleCnt);
			// creator avatar image
			holder.creatorAvatarImage = (ImageView) view.findViewById(R.id.creatorAvatar);
			// creator name text
			holder.creatorNameText = (TextView) view.findViewById(R.id.creatorName);
			// post circle text
			holder.postCircleText = (TextView) view.findViewById(R.id.postCircle);


			// send fail image
			holder.sendFailImage = (ImageView) view.findViewById(R.id.ChatMessageSendFail);
			// send progressing bar
			holder.sendingProgressView = view.findViewById(R.id.sendingProgressbar);

			// Backgrounds, not image sources, carry these three icons, so any src set on them in
			// the layout would draw on top.
			view.findViewById(R.id.heartIcon).setBackgroundResource(R.drawable.bc_issue_reward_like_ico);
			view.findViewById(R.id.textIcon).setBackgroundResource(R.drawable.bc_issue_reward_comment_ico);
			view.findViewById(R.id.downloadIcon).setBackgroundResource(R.drawable.bc_issue_reward_repost_ico);

			// The play button's drawable is forced here, whatever the layout declares.
			holder.playButtonImage.setImageResource(R.drawable.bc_btn_play_n);
			return view;
		}

		/**
		 * contentLayout and contentRelativeLayout both end up pointing at the
		 * ChatMessageContentLayout2 view.
		 */
		public static View inflateSendReplyPost(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.u_view_item_send_reply_post, parent, false);
			// read count
			holder.readCountText = (TextView) view.findViewById(R.id.ChatMessageReadCountTextView);
			// message content, it should be clickable
			holder.contentText = (TextView) view.findViewById(R.id.ChatMessageContentTextView);
			// text content Area
			holder.textContentArea = view.findViewById(R.id.TextContentArea);
			// time stamp
			holder.timeText = (TextView) view.findViewById(R.id.ChatMessageTimeTextView);
			// content layout
			holder.contentLayout = view.findViewById(R.id.ChatMessageContentLayout2);
			// send fail image
			holder.sendFailImage = (ImageView) view.findViewById(R.id.ChatMessageSendFail);
			// send progressing bar
			holder.sendingProgressView = view.findViewById(R.id.sendingProgressbar);
			// check box
			holder.checkBoxView = view.findViewById(R.id.itemCheckBox);
			// reply post thumb
			holder.replyPostThumbImage = (ImageView) view.findViewById(R.id.replyPostThumb);
			// This is the same view already held in contentLayout, typed as RelativeLayout. The
			// cast fails if the layout declares it as another type.
			holder.contentRelativeLayout = (RelativeLayout) view.findViewById(R.id.ChatMessageContentLayout2);
			return view;
		}

		/**
		 * The photo view doubles as contentLayout, as in the photo bubble. playbtn and progressBar
		 * must be present, since both are used right after lookup.
		 */
		public static View inflateSendVideo(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.u_view_item_send_video_msg, parent, false);

			// read count
			holder.readCountText = (TextView) view.findViewById(R.id.ChatMessageReadCountTextView);
			// photo content
			holder.photoImage = (ImageView) view.findViewById(R.id.ChatMessageContentPhotoView);
			// This fixed description differs from the receive-side one, so the two video bubbles
			// can be told apart by it.
			holder.photoImage.setContentDescription("[AID]Chat_SendVideoMsg");
			// time stamp
			holder.timeText = (TextView) view.findViewById(R.id.ChatMessageTimeTextView);
			// progress bar
			holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
			// The range is the same 0..200 as the photo bubble, so one progress value fits both.
			holder.progressBar.setMax(200);
			// comment icon and text
			holder.commentText = (TextView) view.findViewById(R.id.commentStringText);
			// This cast requires ChatPhotoCommentCntView to be a RelativeLayout here as well.
			holder.commentLayout = (RelativeLayout) view.findViewById(R.id.ChatPhotoCommentCntView);
			// duration
			holder.durationText = (TextView) view.findViewById(R.id.duration);
			// photo content
			holder.contentLayout = holder.photoImage;
			// send fail image
			holder.sendFailImage = (ImageView) view.findViewById(R.id.ChatMessageSendFail);
			// send progressing bar
			holder.sendingProgressView = view.findViewById(R.id.sendingProgressbar);
			// check box
			holder.checkBoxView = view.findViewById(R.id.itemCheckBox);
			// play button
			holder.playButtonImage = (ImageView) view.findViewById(R.id.playbtn);
			// The play button's drawable is forced here, whatever the layout declares.
			holder.playButtonImage.setImageResource(R.drawable.bc_btn_play_n);
			return view;
		}
	}

	/**
	 * Most receive bubbles call bindCommonFields first for avatar, name, time and check box, then
	 * add their type-specific views. The announcement, need-update and reply-post bubbles bind
	 * their fields directly instead.
	 */
	public static class ReceiveViews {
		public static View inflateRecvText(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.u_view_item_recv_text_msg, parent, false);
			// basic fields
			bindCommonFields(holder, view);
			// text content Area
			holder.textContentArea = view.findViewById(R.id.TextContentArea);
			// message content, it should be clickable
			holder.contentText = (TextView) view.findViewById(R.id.ChatMessageContentTextView);
			// content layout
			holder.contentLayout = view.findViewById(R.id.ChatMessageContentLayout2);
			return view;
		}

		/**
		 * The sticker image doubles as contentLayout, as on the send side, but there is no read
		 * count, progress or send-fail view.
		 */
		public static View inflateRecvSticker(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.u_view_item_recv_sticker_msg, parent, false);
			// basic fields
			bindCommonFields(holder, view);
			// sticker content
			holder.stickerImage = (ImageView) view.findViewById(R.id.ChatMessageContentStickerView);
			// sticker content
			holder.contentLayout = holder.stickerImage;
			// ttl
			holder.ttlText = (TextView) view.findViewById(R.id.ttl);
			// explode image
			holder.explodeImage = (ImageView) view.findViewById(R.id.explode);
			return view;
		}

		/**
		 * The GifImageView doubles as contentLayout.
		 */
		public static View inflateRecvAnimSticker(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.u_view_item_recv_anim_sticker_msg, parent, false);
			// basic fields
			bindCommonFields(holder, view);
			// sticker content
			holder.gifImage = (GifImageView) view.findViewById(R.id.ChatMessageContentGifView);
			// sticker content
			holder.contentLayout = holder.gifImage;
			// ttl
			holder.ttlText = (TextView) view.findViewById(R.id.ttl);
			// explode image
			holder.explodeImage = (ImageView) view.findViewById(R.id.explode);
			return view;
		}

		/**
		 * This uses the same view ids as the static sticker bubble, with the animated-PNG layout.
		 */
		public static View inflateRecvAnimPngSticker(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.u_view_item_recv_animpng_sticker_msg, parent, false);
			// basic fields
			bindCommonFields(holder, view);
			// sticker content
			holder.stickerImage = (ImageView) view.findViewById(R.id.ChatMessageContentStickerView);
			// sticker content
			holder.contentLayout = holder.stickerImage;
			// ttl
			holder.ttlText = (TextView) view.findViewById(R.id.ttl);
			// explode image
			holder.explodeImage = (ImageView) view.findViewById(R.id.explode);
			return view;
		}

		/**
		 * The photo view doubles as contentLayout. No progress bar is bound, so progressBar keeps
		 * any earlier value on a reused holder.
		 */
		public static View inflateRecvPhoto(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.u_view_item_recv_photo_msg, parent, false);
			// basic fields
			bindCommonFields(holder, view);
			// photo content
			holder.photoImage = (ImageView) view.findViewById(R.id.ChatMessageContentPhotoView);
			// comment icon and text
			holder.commentText = (TextView) view.findViewById(R.id.commentStringText);
			// This cast requires ChatPhotoCommentCntView to be a RelativeLayout in this layout.
			holder.commentLayout = (RelativeLayout) view.findViewById(R.id.ChatPhotoCommentCntView);
			// photo content
			holder.contentLayout = holder.photoImage;
			// ttl
			holder.ttlText = (TextView) view.findViewById(R.id.ttl);
			// explode image
			holder.explodeImage = (ImageView) view.findViewById(R.id.explode);
			return view;
		}

		/**
		 * Only contentText and timeText are bound. Avatar, name, check box and contentLayout are
		 * left as they were on the holder.
		 */
		public static View inflateRecvNeedUpdate(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			// bubble for messages that need an app update to be shown
			View view = inflater.inflate(R.layout.u_view_item_recv_need_update_msg, parent, false);
			// message content, it should be clickable
			holder.contentText = (TextView) view.findViewById(R.id.ChatMessageContentTextView);
			// time stamp
			holder.timeText = (TextView) view.findViewById(R.id.ChatMessageTimeTextView);
			return view;
		}

		/**
		 * contentLayout is set to the reply text view itself, while contentRelativeLayout holds
		 * the surrounding container. This differs from the send reply bubble, which leaves
		 * contentLayout unset.
		 */
		public static View inflateRecvReplyText(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.u_view_item_recv_reply_text, parent, false);
			// basic fields
			bindCommonFields(holder, view);
			// message content, it should be clickable
			holder.contentText = (TextView) view.findViewById(R.id.replyText);
			// content layout
			holder.contentRelativeLayout = (RelativeLayout) view.findViewById(R.id.contentLayout);
			// reply message
			holder.replyMessageText = (TextView) view.findViewById(R.id.replyMessage);
			// reply avatar
			holder.replyAvatarImage = (ImageView) view.findViewById(R.id.replyAvatar);
			// content layout
			holder.contentLayout = holder.contentText;
			return view;
		}

		/**
		 * imageViewPlay, heartIcon, textIcon and downloadIcon must exist in this layout, since
		 * they are used right after lookup.
		 */
		public static View inflateRecvBcPost(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.u_view_item_recv_bc_post, parent, false);
			// basic fields
			bindCommonFields(holder, view);
			// content layout
			holder.contentRelativeLayout = (RelativeLayout) view.findViewById(R.id.contentLayout);
			// time stamp
			holder.timeText = (TextView) view.findViewById(R.id.ChatMessageTimeTextView);

			// content text
			holder.contentText = (TextView) view.findViewById(R.id.content);
			// cover image
			holder.coverImage = (ImageView) view.findViewById(R.id.cover);
			// video play button image
			holder.playButtonImage = (ImageView) view.findViewById(R.id.imageViewPlay);
			// like count text
			holder.likeCountText = (TextView) view.findViewById(R.id.likeCnt);
			// comment count text
			holder.commentCountText = (TextView) view.findViewById(R.id.commentCnt);
			// circle count text
			holder.circleCountText = (TextView) view.findViewById(R.id.circleCnt);
			// creator avatar image
			holder.creatorAvatarImage = (ImageView) view.findViewById(R.id.creatorAvatar);
			// creator name text
			holder.creatorNameText = (TextView) view.findViewById(R.id.creatorName);
			// post circle text
			holder.postCircleText = (TextView) view.findViewById(R.id.postCircle);

			// Backgrounds, not image sources, carry these icons, the same as in the send post
			// bubble.
			view.findViewById(R.id.heartIcon).setBackgroundResource(R.drawable.bc_issue_reward_like_ico);
			view.findViewById(R.id.textIcon).setBackgroundResource(R.drawable.bc_issue_reward_comment_ico);
			view.findViewById(R.id.downloadIcon).setBackgroundResource(R.drawable.bc_issue_reward_repost_ico);

			// The play button's drawable is forced here, whatever the layout declares.
			holder.playButtonImage.setImageResource(R.drawable.bc_btn_play_n);

			return view;
		}

		/**
		 * This does not use bindCommonFields but binds the same four common views itself, plus the
		 * ad title and action text. contentLayout is taken from the contentLayout id, not
		 * ChatMessageContentLayout2.
		 */
		public static View inflateRecvAnnouncement01(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.u_view_item_recv_announcement01, parent, false);
			// avatar
			holder.avatarImage = (ImageView) view.findViewById(R.id.ChatMessageAvatar);
			// nickname
			holder.nameText = (TextView) view.findViewById(R.id.ChatMessageNameTextView);
			// ad title
			holder.adTitleText = (TextView) view.findViewById(R.id.ChatMessageAdTitle);
			// message content, it should be clickable
			holder.contentText = (TextView) view.findViewById(R.id.ChatMessageContentTextView);
			// time stamp
			holder.timeText = (TextView) view.findViewById(R.id.ChatMessageTimeTextView);
			// get it text view
			holder.actionText = (TextView) view.findViewById(R.id.get_it);
			// check box
			holder.checkBoxView = view.findViewById(R.id.itemCheckBox);
			// content layout
			holder.contentLayout = view.findViewById(R.id.contentLayout);
			return view;
		}

		/**
		 * This binds the same fields as the first announcement bubble, plus an ad image stored in
		 * photoImage. The action text comes from update_text instead of get_it.
		 */
		public static View inflateRecvAnnouncement02(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.u_view_item_recv_announcement02, parent, false);
			// ad title
			holder.adTitleText = (TextView) view.findViewById(R.id.ChatMessageAdTitle);
			// avatar
			holder.avatarImage = (ImageView) view.findViewById(R.id.ChatMessageAvatar);
			// nickname
			holder.nameText = (TextView) view.findViewById(R.id.ChatMessageNameTextView);
			// image content
			holder.photoImage = (ImageView) view.findViewById(R.id.ChatMessageAdImage);
			// message content, it should be clickable
			holder.contentText = (TextView) view.findViewById(R.id.ChatMessageContentTextView);
			// update text
			holder.actionText = (TextView) view.findViewById(R.id.update_text);
			// content layout
			holder.contentLayout = view.findViewById(R.id.contentLayout);
			// time stamp
			holder.timeText = (TextView) view.findViewById(R.id.ChatMessageTimeTextView);
			// check box
			holder.checkBoxView = view.findViewById(R.id.itemCheckBox);
			return view;
		}

		/**
		 * These ids are shared by all receive layouts that call this. A layout lacking one of them
		 * leaves that field null rather than failing. Fields bound after this call with the same
		 * id simply replace the value set here.
		 */
		private static void bindCommonFields(ChatItemHolder holder, View view) {
			// avatar
			holder.avatarImage = (ImageView) view.findViewById(R.id.ChatMessageAvatar);
			// nickname
			holder.nameText = (TextView) view.findViewById(R.id.ChatMessageNameTextView);
			// time stamp
			holder.timeText = (TextView) view.findViewById(R.id.ChatMessageTimeTextView);
			// check box
			holder.checkBoxView = view.findViewById(R.id.itemCheckBox);
		}

		/**
		 * This binds the same set as inflateSendReplyPost, plus avatar and name, without going
		 * through bindCommonFields.
		 */
		public static View inflateRecvReplyPost(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.u_view_item_recv_reply_post, parent, false);
			// avatar
			holder.avatarImage = (ImageView) view.findViewById(R.id.ChatMessageAvatar);
			// nickname
			holder.nameText = (TextView) view.findViewById(R.id.ChatMessageNameTextView);
			// message content, it should be clickable
			holder.contentText = (TextView) view.findViewById(R.id.ChatMessageContentTextView);
			// text content Area
			holder.textContentArea = view.findViewById(R.id.TextContentArea);
			// time stamp
			holder.timeText = (TextView) view.findViewById(R.id.ChatMessageTimeTextView);
			// content layout
			holder.contentLayout = view.findViewById(R.id.ChatMessageContentLayout2);
			// send fail image
			holder.sendFailImage = (ImageView) view.findViewById(R.id.ChatMessageSendFail);
			// send progressing bar
			holder.sendingProgressView = view.findViewById(R.id.sendingProgressbar);
			// check box
			holder.checkBoxView = view.findViewById(R.id.itemCheckBox);
			// reply post thumb
			holder.replyPostThumbImage = (ImageView) view.findViewById(R.id.replyPostThumb);
			// This is the same view as contentLayout, typed as RelativeLayout. The cast requires
			// it to be a RelativeLayout in this layout.
			holder.contentRelativeLayout = (RelativeLayout) view.findViewById(R.id.ChatMessageContentLayout2);
			return view;
		}

		/**
		 * The photo view doubles as contentLayout. playbtn must exist, since its image is set at
		 * the end.
		 */
		public static View inflateRecvVideo(ChatItemHolder holder, LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.u_view_item_recv_video_msg, parent, false);
			// basic fields
			bindCommonFields(holder, view);
			// photo content
			holder.photoImage = (ImageView) view.findViewById(R.id.ChatMessageContentPhotoView);
			// This fixed description is distinct from the send-side video bubble's.
			holder.photoImage.setContentDescription("[AID]Chat_ReceiveVideoMsg");
			// comment icon and text
			holder.commentText = (TextView) view.findViewById(R.id.commentStringText);
			// This cast requires ChatPhotoCommentCntView to be a RelativeLayout in this layout.
			holder.commentLayout = (RelativeLayout) view.findViewById(R.id.ChatPhotoCommentCntView);
			// duration
			holder.durationText = (TextView) view.findViewById(R.id.duration);
			// play button
			holder.playButtonImage = (ImageView) view.findViewById(R.id.playbtn);
			// photo content
			holder.contentLayout = holder.photoImage;
			holder.playButtonImage.setImageResource(R.drawable.bc_btn_play_n);
			return view;
		}
	}

	/**
	 * ChatItemHolder, for reuse
	 */
	public static class ChatItemHolder {
		// avatar image
		public ImageView avatarImage;
		// nick name text
		public TextView nameText;
		// content text
		public TextView contentText;
		// time text
		public TextView timeText;
		// read count text
		public TextView readCountText;
		// ttl
		public TextView ttlText;
		// explode image
		public ImageView explodeImage;
		// image content
		public ImageView photoImage;
		// gif image content
		public GifImageView gifImage;
		// sticker content
		public ImageView stickerImage;
		// text content area
		public View textContentArea;
		// content view
		public View contentLayout;
		// send fail image
		public ImageView sendFailImage;
		// chat photo comment text
		public TextView commentText;
		// chat photo comment layout
		public RelativeLayout commentLayout;
		// check box view
		public View checkBoxView;
		// reply message
		public TextView replyMessageText;
		// reply avatar
		public ImageView replyAvatarImage;
		// content relative layout
		public RelativeLayout contentRelativeLayout;
		// action text view
		public TextView actionText;
		public TextView spareText1;
		public TextView spareText2;
		// post cover image
		public ImageView coverImage;
		// post like count text
		public TextView likeCountText;
		// post comment count text
		public TextView commentCountText;
		// post circle count text
		public TextView circleCountText;
		// post creator avatar image
		public ImageView creatorAvatarImage;
		// post creator name text
		public TextView creatorNameText;
		// post circle text
		public TextView postCircleText;
		// schedule send mask
		public View scheduleSendMask;
		// video play button image
		public ImageView playButtonImage;
		// ad message title
		public TextView adTitleText;
		// sending progress bar
		public View sendingProgressView;
		// reply post thumb
		public ImageView replyPostThumbImage;
		// progress bar
		public ProgressBar progressBar;
		// duration
		public TextView durationText;
		/**
		 * None of the inflaters here assign this field, so it stays 0 unless it is set elsewhere.
		 */
		public int layoutType;
	}
}
