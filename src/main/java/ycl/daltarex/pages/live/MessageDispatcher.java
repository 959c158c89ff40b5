/*
 * Single hub for a live room's messaging. connect builds a polling messenger for the room and
 * subscribes one listener per message type: chat, system, host, bullet and gift. Each listener
 * routes its messages to whichever UI parts and listeners the setters have installed, and skips
 * any that are unset at delivery time. Outgoing chat is enqueued on the messenger and echoed
 * locally at once, and incoming copies from the same user id are skipped so nothing appears twice.
 * Captions come over a second messenger opened with connectSystemChannel and driven by
 * syncSystemTime. bindActivity should come before connect and before gift or debug rendering, and
 * release ends the session by clearing everything.
 */
package ycl.daltarex.pages.live;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils2;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import daltarex.DaltaRex;
import daltarex.DaltaRexPrefs;
import daltarex.R;
import ycl.daltarex.model.Gift;
import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkManager;
import ycl.daltarex.pages.live.flyingheart.FlyingHeartUnit;
import daltarex.pages.live.fragment.LiveInteractiveFragment.CaptionMessageListener;
import ycl.daltarex.pages.live.holder.GiftHolder;
import ycl.daltarex.pages.live.holder.MessageHolder;
import app.daltarex.pages.live.message.CaptionPollingMessenger;
import app.daltarex.pages.live.message.LivePollingMessenger;
import ycl.daltarex.store.GiftCache;
import ycl.socket.MessageBus;
import ycl.socket.MessageBus.MessageListener;
import app.socket.msg.BulletMessage;
import app.socket.msg.CaptionMessage;
import app.socket.msg.ChatMessage;
import app.socket.msg.GiftMessage;
import app.socket.msg.HostMessage;
import app.socket.msg.MessageType;
import app.socket.msg.SystemMessage;

public class MessageDispatcher
{
   /**
    * Used only inside the synchronized block in showDebugMessage.
    */
   private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.US);
   private LiveFreeTextViewHolder freeTextViewHolder;
   private LiveMessageOverlay giftPanel;
   private FlyingHeartUnit heartAnimator;
   private LivePollingMessenger socketClient;
   private CaptionPollingMessenger systemMessageClient;
   private HostMessageListener hostListener;
   /**
    * Set by bindActivity; connect hands it to the messenger, and gift and debug rendering
    * dereference it.
    */
   private WeakReference<Activity> activityRef;
   private TextView debugText;
   private ScrollView debugScroll;
   private CaptionMessageListener captionListener;

   private MessageDispatcher()
   {
   }

   /**
    * Holder idiom: INSTANCE is created on the first call, lazily and thread-safely through class
    * initialization.
    */
   public static MessageDispatcher getInstance()
   {
      return InstanceHolder.INSTANCE;
   }

   public void connect(final String liveId, final Live.JoinLiveResponse joinLiveResponse)
   {
      // Without network config nothing connects, and any earlier socketClient is left in place.
      if (NetworkManager.config == null)
         return;

      // Long.valueOf throws NumberFormatException for a non-numeric id, before any subscription is
      // made.
      socketClient = new LivePollingMessenger(Long.valueOf(liveId), joinLiveResponse);
      socketClient.setActivity(activityRef);
      // All five subscriptions go onto the new client; the listeners read hostListener, giftPanel
      // and the other fields when a message arrives, so those setters may run before or after
      // connect.
      registerChatListener();
      registerSystemListener();
      registerHostListener();
      registerBulletListener();
      registerGiftListener();
   }

   public void connectSystemChannel(final String captionDownloadUrl, final String language, final String captionOffset)
   {
      // The caption channel does not depend on connect; registerCaptionListener subscribes on this
      // new client.
      systemMessageClient = new CaptionPollingMessenger(captionDownloadUrl, language, captionOffset);
      registerCaptionListener();
   }

   public void syncSystemTime(final long serverTime)
   {
      // Does nothing until connectSystemChannel has run; otherwise it passes the server time to
      // the caption client's dispatchDue.
      if (systemMessageClient != null)
         systemMessageClient.dispatchDue(serverTime);
   }

   public void setCaptionListener(final CaptionMessageListener captionListener)
   {
      this.captionListener = captionListener;
   }

   public final MessageBus getSocket()
   {
      return socketClient;
   }

   public void setHostListener(final HostMessageListener l)
   {
      hostListener = l;
   }

   public void setFreeTextViewHolder(final LiveFreeTextViewHolder holder)
   {
      freeTextViewHolder = holder;
   }

   public void setGiftPanel(final LiveMessageOverlay msgPanel)
   {
      giftPanel = msgPanel;
   }

   public void setHeartAnimator(final FlyingHeartUnit animator)
   {
      heartAnimator = animator;
   }

   public void bindActivity(final Activity newActivity)
   {
      // Passing null clears only the debug views; activityRef keeps the previous activity.
      if (newActivity == null)
      {
         debugText = null;
         debugScroll = null;
         return;
      }
      activityRef = new WeakReference<>(newActivity);
      // If the debug views are absent from the layout, findViewById yields null and
      // showDebugMessage skips its output.
      debugText = (TextView) newActivity.findViewById(R.id.layout_debug_text);
      debugScroll = (ScrollView) newActivity.findViewById(R.id.layout_debug_scrollview);
   }

   /**
    * Drops the text silently if not connected or if no user is signed in. The message is enqueued
    * and shown locally at once, and the chat listener skips the server's copy from the same user
    * id.
    */
   public void sendMessage(final String text)
   {
      if (socketClient == null)
         return;

      final UserInfo user = DaltaRex.getAccount().getUserInfo();
      if (user == null)
         return;

      final ChatMessage chatMsg = new ChatMessage(String.valueOf(user.id), user.displayName, text);
      socketClient.enqueueMessage(chatMsg);
      showTextMessage(chatMsg);
   }

   public void sendGiftMessage(final String text)
   {
      if (socketClient == null)
         return;

      final UserInfo user = DaltaRex.getAccount().getUserInfo();
      if (user == null)
         return;

      // Same as sendMessage, but tagged with the "giftmsg" message type.
      final ChatMessage giftMsg = new ChatMessage(String.valueOf(user.id), user.displayName, text, "giftmsg");
      socketClient.enqueueMessage(giftMsg);
      showTextMessage(giftMsg);
   }

   /**
    * Builds a gift message for the current user and shows it locally and in the debug log; unlike
    * the chat methods it neither checks socketClient nor enqueues anything.
    */
   public void sendGift(final String giftId, final long count)
   {
      final UserInfo user = DaltaRex.getAccount().getUserInfo();
      if (user == null)
         return;

      // A null avatar URL becomes an empty string.
      final GiftMessage giftMsg = new GiftMessage(String.valueOf(user.id), user.displayName, user.avatarUrl == null ? "" : user.avatarUrl.toString(), giftId, count);
      showGiftMessage(giftMsg);
      showDebugMessage(giftMsg);
   }

   private void showDebugMessage(final MessageType message)
   {
      // Gated by a developer preference; when it is on, activityRef must already be set.
      if (!DaltaRexPrefs.isDeveloperShowPlayerStatusView())
         return;
      activityRef.get().runOnUiThread(new Runnable()
      {
         @SuppressLint("SetTextI18n")
         @Override
         public void run()
         {
            // The fields are read when the runnable runs on the UI thread, so a bindActivity(null)
            // or release in between makes it skip.
            final TextView text = debugText;
            final ScrollView scroll = debugScroll;
            if (text == null || scroll == null)
               return;
            scroll.setVisibility(View.VISIBLE);
            final Date date = new Date();
            // SimpleDateFormat is not thread-safe
            synchronized(dateFormat)
            {
               text.setText(text.getText() + "\n[" + dateFormat.format(date) + "] " + String.valueOf(message));
               // The scroll is posted so it runs after the new text has been laid out.
               scroll.post(new Runnable() { public void run() { scroll.fullScroll(View.FOCUS_DOWN); } });
            }
         }
      });
   }

   private void registerChatListener()
   {
      MessageListener<ChatMessage> listener = new MessageListener<ChatMessage>()
      {
         @Override
         public void onMessage(MessageBus bus, ChatMessage chat)
         {
            // Own messages are already shown when sent.
            try {
               // Compares numeric ids; a non-numeric userId or a missing account throws, the error
               // is logged, and the message is shown anyway.
               if (Long.valueOf(chat.userId).compareTo(DaltaRex.getAccount().getUserId()) == 0) {
                  return;
               }
            } catch (Throwable e) {
               Log.d(MessageDispatcher.class.getSimpleName(), "" + e);
            }
            showTextMessage(chat);
         }
      };
      socketClient.subscribe(ChatMessage.class, listener);
   }

   private void registerSystemListener()
   {
      MessageListener<SystemMessage> listener = new MessageListener<SystemMessage>()
      {
         @Override
         public void onMessage(MessageBus bus, SystemMessage msg)
         {
            // With no host listener every system message is dropped, productPurchase popups
            // included.
            if (hostListener == null)
               return;

            switch (msg.action)
            {
               // Purchase notices become a gift-panel popup whose plural string uses userBuyCount
               // both to pick the plural form and to fill in the number; they never reach
               // hostListener.
               case "productPurchase":
                  if (giftPanel != null)
                     giftPanel.showPopUp(DisplayUtils.getQuantityString(R.plurals.daltarex_buying_item, msg.userBuyCount, msg.userBuyCount));
                  break;
               default:
                  hostListener.onSystemMessage(msg);
                  break;
            }
         }
      };
      socketClient.subscribe(SystemMessage.class, listener);
   }

   private void registerHostListener()
   {
      MessageListener<HostMessage> listener = new MessageListener<HostMessage>()
      {
         @Override
         public void onMessage(MessageBus bus, HostMessage msg)
         {
            if (hostListener != null)
               hostListener.onHostMessage(msg);
         }
      };
      socketClient.subscribe(HostMessage.class, listener);
   }

   private void registerBulletListener()
   {
      MessageListener<BulletMessage> listener = new MessageListener<BulletMessage>()
      {
         @Override
         public void onMessage(MessageBus bus, BulletMessage bullet)
         {
            try {
               // Same own-message filter as chat: the sender's bullets are skipped, and a parse
               // failure is logged and the bullet shown.
               if (Long.valueOf(bullet.userId).compareTo(DaltaRex.getAccount().getUserId()) == 0) {
                  return;
               }
            } catch (Throwable e) {
               Log.d(MessageDispatcher.class.getSimpleName(), "" + e);
            }
            showCommentMessage(bullet);
         }
      };
      socketClient.subscribe(BulletMessage.class, listener);
   }

   private void registerGiftListener()
   {
      MessageListener<GiftMessage> listener = new MessageListener<GiftMessage>()
      {
         @Override
         public void onMessage(MessageBus bus, GiftMessage gift)
         {
            try {
               if (Long.valueOf(gift.userId).compareTo(DaltaRex.getAccount().getUserId()) == 0)
                  return;
            } catch (Throwable e) {
               Log.d(MessageDispatcher.class.getSimpleName(), "" + e);
            }
            showGiftMessage(gift);
         }
      };
      socketClient.subscribe(GiftMessage.class, listener);
   }

   private void registerCaptionListener()
   {
      MessageListener<CaptionMessage> listener = new MessageListener<CaptionMessage>()
      {
         @Override
         public void onMessage(MessageBus bus, CaptionMessage msg)
         {
            if (captionListener != null)
               captionListener.onCaptionReceived(msg);
         }
      };
      systemMessageClient.subscribe(CaptionMessage.class, listener);
   }

   private void showTextMessage(final ChatMessage msg)
   {
      if (freeTextViewHolder == null)
         return;
      Log.d(MessageDispatcher.class.getSimpleName(), msg.toString());
      // Takes the translation path only when dst_lang carries non-empty English text; that text is
      // trimmed and the holder expanded before the message is added.
      if (msg.dst_lang == null || StringUtils2.isEmpty(msg.dst_lang.en))
      {
         freeTextViewHolder.addMessage(new LiveFreeTextViewHolder.TextMessage(msg.userId, msg.name, msg.text, msg.msgtype,msg.avname));
      }
      else
      {
         final String dstLang = org.apache.commons.lang3.StringUtils.trim(msg.dst_lang.en);
         freeTextViewHolder.expandForTranslation();
         freeTextViewHolder.addMessage(new LiveFreeTextViewHolder.TextMessage(msg.userId, msg.name, msg.text, msg.msgtype, msg.avname, msg.src_lang, dstLang));
      }
   }

   private void showCommentMessage(final BulletMessage msg)
   {
      if (giftPanel == null)
         return;

      // The sender's own bullets keep their avname, and all others go through resolveAvatar.
      giftPanel.enqueueBullet(new MessageHolder.MessageData.MessageBuilder(Long.valueOf(msg.userId), msg.name, msg.userId.equals(String.valueOf(DaltaRex.getAccount().getUserId())) ? msg.avname : resolveAvatar(String.valueOf(msg.userId), msg.avname)).setText(msg.text).build());
   }

   private void showGiftMessage(final GiftMessage msg)
   {
      if (giftPanel == null)
         return;

      // Stays 0 if userId fails to parse, so such a gift counts as self-owned only when the
      // account id is also 0.
      long userId = 0;
      try
      {
         userId = Long.valueOf(msg.userId);
      }
      catch (Throwable th)
      {
         Log.d("MessageDispatcher", "", th);
      }

      // Self-owned gifts get a pink avatar circle, a pink popup and a 5000 ms display; others get
      // grey, black and 2000 ms.
      final boolean selfOwned = DaltaRex.getAccount() != null && DaltaRex.getAccount().getUserId() != null && DaltaRex.getAccount().getUserId().equals(userId);
      final Drawable avatar = ContextCompat.getDrawable(activityRef.get(), selfOwned ? R.drawable.daltarex_circle_background_dark_pink : R.drawable.daltarex_circle_background_dark_grey);
      // Integer.valueOf throws NumberFormatException for a non-numeric giftId.
      final Gift.GiftItem giftItem = GiftCache.getInstance().getGift(Integer.valueOf(msg.giftId));

      if (giftItem == null)
      {
         // Gift not cached yet: load the gift list, then show it.
         final long finalUserId = userId;
         // On a cache miss the full gift list is fetched and the id looked up again; the gift is
         // dropped if it is still unknown or the fetch fails.
         FutureUtils.attach(GiftCache.getInstance().fetchAllGifts(), new FutureCallback()
         {
            @Override
            public void onSuccess(final Object result)
            {
               onGiftsLoaded((List<Gift.GiftItem>) result);
            }

            public void onGiftsLoaded(final List<Gift.GiftItem> list)
            {
               final Gift.GiftItem loadedGiftItem = GiftCache.getInstance().getGift(Integer.valueOf(msg.giftId));
               if (loadedGiftItem == null)
                  return;
               // Reads giftPanel again because release may have cleared it while the fetch was
               // pending.
               final LiveMessageOverlay panel = giftPanel;
               if (panel == null)
                  return;
               // Same build as the cached path below, but with the captured finalUserId.
               panel.enqueueGift(new GiftHolder.Gift.GiftBuilder(finalUserId, msg.name, msg.avname, avatar)
                           .setName(loadedGiftItem.singularName)
                           .setImageUrl(loadedGiftItem.images == null ? null : loadedGiftItem.images.send)
                           .setCount((int)msg.amount)
                           .setDuration(selfOwned ? 5000L : 2000L)
                           .setBackground(ContextCompat.getDrawable(activityRef.get(), selfOwned ? R.drawable.daltarex_pop_up_rounded_pink_background : R.drawable.daltarex_pop_up_rounded_black_background))
                           .build());
            }

            @Override
            public void onFailure(final Throwable e)
            {
               Log.d(MessageDispatcher.class.getSimpleName(), e.getMessage());
            }
         });
         return;
      }
      giftPanel.enqueueGift(new GiftHolder.Gift.GiftBuilder(userId,msg.name, msg.avname, avatar)
                 .setName(giftItem.singularName)
                 .setImageUrl(giftItem.images == null ? null : giftItem.images.send)
                 .setCount((int)msg.amount)
                 .setDuration(selfOwned ? 5000L : 2000L)
                 .setBackground(ContextCompat.getDrawable(activityRef.get(), selfOwned ? R.drawable.daltarex_pop_up_rounded_pink_background : R.drawable.daltarex_pop_up_rounded_black_background))
                 .build());
   }

   /**
    * Closes the live messenger and the caption client and drops all UI references and listeners;
    * releaseSystemListeners runs before captionListener is cleared, so onCaptionReset still
    * reaches it. activityRef is kept.
    */
   public void release()
   {
      if (socketClient != null)
         socketClient.close();
      releaseSystemListeners();
      socketClient = null;
      freeTextViewHolder = null;
      giftPanel = null;
      heartAnimator = null;
      debugText = null;
      debugScroll = null;
      hostListener = null;
      captionListener = null;
   }

   /**
    * Can also be called alone to stop captions while the live messenger stays open; the caption
    * listener is told to reset.
    */
   public void releaseSystemListeners()
   {
      if (systemMessageClient != null)
         systemMessageClient.close();
      if (captionListener != null)
         captionListener.onCaptionReset();
   }

   private String resolveAvatar(final String id, final String avatar)
   {
      return "";
   }

   public enum HostMessageAction
   {
      UNKNOWN("Unknown"),
      CHANGE_SKU("changeSku"),
      CHANGE_PRODUCT("changeProduct"),
      ENABLE_CHAT("enableChat"),
      CHANGE_SLIDE("changeSlide"),
      CHANGE_LOOK("changeLook");

      private final String action;

      private HostMessageAction(final String action)
      {
         this.action = action;
      }

      public String getAction()
      {
         return action;
      }

      /**
       * Linear scan over the wire names; any text that matches none, null included, maps to
       * UNKNOWN.
       */
      public static HostMessageAction fromAction(final String text)
      {
         for (final HostMessageAction a : values())
         {
            if (a.action.equals(text))
               return a;
         }
         return HostMessageAction.UNKNOWN;
      }
   }

   public enum SystemMessageAction
   {
      UNKNOWN("Unknown"),
      PAUSE("pauseLive"),
      STOP("stopLive"),
      RESUME("resumeLive"),
      PRODUCCT_PURCHASE("productPurchase"),
      CHANGE_POLL_STATE("changePollStatus"),
      CHANGE_QUIZ_STATE("changeQuizStatus");

      private final String action;

      private SystemMessageAction(final String action)
      {
         this.action = action;
      }

      /**
       * Same lookup as HostMessageAction.fromAction, falling back to UNKNOWN.
       */
      public static SystemMessageAction fromAction(final String text)
      {
         for (final SystemMessageAction a : values())
         {
            if (a.action.equals(text))
               return a;
         }
         return SystemMessageAction.UNKNOWN;
      }
   }

   private static class InstanceHolder
   {
      private static final MessageDispatcher INSTANCE = new MessageDispatcher();
   }

   /**
    * onSystemMessage receives every SystemMessage except productPurchase.
    */
   public interface HostMessageListener
   {
      void onHostMessage(final HostMessage message);

      void onSystemMessage(final SystemMessage message);
   }
}
