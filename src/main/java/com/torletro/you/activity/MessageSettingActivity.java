/*
 * Shows and edits the settings of one chat group, which arrives in the launching intent under
 * "Group": its name, avatar, mute flag and member list, plus leaving the group, adding or removing
 * members, and blocking people in two-person ("Dual") chats. Most actions follow the same path:
 * show a progress dialog, send a FriendRequests call through friendController, and in the callback
 * dismiss the dialog, update the local database on an AsyncTask, then update the views. Members
 * come from the local database first, or from the server in pages of 20 when the cache can't be
 * used. The fields group, updatedGroup and photoPath are shared across these flows: updatedGroup
 * goes back to the caller on exit, and photoPath links the camera, crop and upload steps. The
 * request codes for results are 0 for the album, 1 for the camera, 2 for the crop and 3 for the
 * member picker.
 */
package com.torletro.you.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.you.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.ChatListHandler;
import com.torletro.you.DatabaseManager;
import com.torletro.you.utility.StringUtils2;
import com.torletro.you.UModuleEventManager;
import com.torletro.you.UserSession;
import com.torletro.you.database.MessageObj;
import com.torletro.you.events.ChatEventManager;
import com.torletro.you.database.Group;
import com.torletro.you.dialog.DialogHelper;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendCallbacks;
import com.torletro.you.friends.FriendRequests;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.pages.UploadMediaHelper;
import com.torletro.you.pages.UploadUtils;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.utility.LoadImageUtils;
import com.torletro.you.utility.Permission.Permission;
import com.torletro.you.utility.Permission.PermissionCallback;
import com.torletro.you.utility.Permission.PermissionHelper2;
import com.torletro.you.widgetpool.common.CircleImageView;
import com.pf.common.utility.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageSettingActivity extends BaseActivity {
   /**
    * The group being shown. It is read from the intent in onCreate and replaced by the server's
    * copy after a rename or mute save. MemberAdapter's constructor also assigns it, using the same
    * object.
    */
   private Group group;
   /**
    * Set only by RenameGroupCallback. When it is non-null, finishWithResult returns it to the
    * caller as the "Group" extra; otherwise no result is set on back.
    */
   private Group updatedGroup;
   private ListView memberListView;
   private TextView titleView;
   private View backButton;
   private View doneButton;
   private ImageView avatarView;
   private View avatarMask;
   private View editButton;
   private TextView groupNameText;
   private EditText groupNameEdit;
   private LinearLayout groupNameLayout;
   /**
    * Path of the file the camera or the crop app writes to. startCamera and cropAvatar each
    * replace it with a new path before they launch, so onActivityResult always reads the output of
    * the latest launch.
    */
   String photoPath;
   /**
    * Shared by uploadAvatar, which shows it, and the upload listener in doUpload, which dismisses
    * it on success or on any failure it reports.
    */
   private ProgressDialog progressDialog;
   private View muteCheckbox;
   private View leaveGroupButton;
   private FriendsManager friendController;
   private MemberAdapter memberAdapter;

   /**
    * The back button and onBackPressed both go through finishWithResult, so a saved rename reaches
    * the caller.
    */
   private View.OnClickListener backListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         finishWithResult();
      }
   };

   private View.OnClickListener avatarListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         // Opens a two-choice dialog. Each choice starts an external activity for a result and
         // then dismisses the dialog.
         final Dialog dialog = DialogHelper.createBaseDialog(MessageSettingActivity.this);
         dialog.setContentView(R.layout.u_dialog_profile_edit_avatar_opt);

         ImageView photoLibIcon =
           (ImageView) dialog.findViewById(R.id.photoLibraryImageView);
         ImageView takePhotoIcon = (ImageView) dialog.findViewById(R.id.takePhotoImageView);
         photoLibIcon.setImageResource(R.drawable.bc_photo_library_icon);
         takePhotoIcon.setImageResource(R.drawable.bc_camera_icon);

         TextView photoLibText =
           (TextView) dialog.findViewById(R.id.photoLibraryTextView);
         TextView takePhotoText = (TextView) dialog.findViewById(R.id.takePhotoTextView);
         photoLibText.setText(R.string.bc_change_photo_library);
         takePhotoText.setText(R.string.bc_change_photo_take_photo);

         dialog.findViewById(R.id.itemPhotoLibrary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
               photoPickerIntent.setType("image/*");
               // Request code 0 sends the picked image on to cropAvatar in onActivityResult.
               startActivityForResult(photoPickerIntent, 0);
               UserSession.getInstance().setLaunchingExternalActivity(true);
               dialog.dismiss();
            }
         });

         dialog.findViewById(R.id.itemTakePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Request code 1. The camera writes to photoPath, which onActivityResult then hands
               // to cropAvatar.
               startCameraWithPermission(1);
               dialog.dismiss();
            }
         });
         StringUtils2.prepareDialog(MessageSettingActivity.this, dialog);
         dialog.show();
      }

      // Only a grant continues. A denial leaves the camera unopened and shows no message.
      private PermissionCallback permissionCallback = new PermissionCallback() {
         @Override
         public void onDenied() {
         }

         @Override
         public void onGranted() {
            startCamera(1);
         }
      };

      // Opens the camera at once when CAMERA is already granted. Otherwise it asks for the
      // permission, and permissionCallback opens the camera with request code 1 on grant, whatever
      // code was passed here.
      void startCameraWithPermission(final int requestCode) {
         if(PermissionHelper2.checkPermission(Permission.CAMERA, MessageSettingActivity.this)) {
            startCamera(requestCode);
         }
         else {
            PermissionHelper2.requestPermission(Permission.CAMERA, permissionCallback, MessageSettingActivity.this);
         }
      }

      void startCamera(int requestCode) {
         Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
         // resolveActivity returns null when no installed app handles image capture, and then
         // nothing happens.
         if (intent.resolveActivity(getPackageManager()) != null) { // prevent camera apk not installed
            // A null path means no file could be prepared, so the camera is not started.
            photoPath = StringUtils2.createPhotoFilePath();
            if(photoPath != null) {
               // The file URI is wrapped so the camera app may write to it. The intent flags and
               // grantUriPermission give that app read and write access.
               Uri fileUri = UriUtils.toShareableUri(Uri.fromFile(new File(photoPath)));
               intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
               intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
               UriUtils.grantUriPermission(intent, fileUri, true);
               startActivityForResult(intent, requestCode);
               UserSession.getInstance().setLaunchingExternalActivity(true);
            }
         }
      }
   };

   /**
    * Saves only when the name differs from the stored one. The keyboard is hidden either way.
    */
   private View.OnClickListener doneListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         if (isGroupNameChanged()) {
            saveGroup();
         }
         StringUtils2.setSoftKeyboardVisible(MessageSettingActivity.this, false);
      }
   };

   private View.OnClickListener muteListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         // The view's selected state is the mute flag. It is flipped before saveGroup reads it,
         // and saveGroup also sends the name if it has changed.
         v.setSelected(!v.isSelected());
         saveGroup();
      }
   };
   /**
    * Used by both the edit button and the name label. Requesting focus triggers the focus listener
    * set in onCreate, which swaps the label for the edit field. The cursor is then placed after
    * the last character.
    */
   private View.OnClickListener editNameListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         groupNameEdit.setVisibility(View.VISIBLE);
         groupNameEdit.requestFocus();
         groupNameEdit.setSelection(groupNameEdit.getText().length());
         StringUtils2.setSoftKeyboardVisible(MessageSettingActivity.this, true);
      }
   };

   private View.OnClickListener leaveListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         // Confirmation dialog. Only the positive button leaves the group; the cancel button has
         // no listener.
         StringUtils2.showAlertDialog(MessageSettingActivity.this
           , R.string.u_leave_group_chat
           , R.string.u_you_will_no_longer_receive_message_from_this_group_again
           , R.string.u_leave
           , android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
               leaveGroup();
            }
         }, null);
      }
   };

   /**
    * Returns true for every event, whether or not it was handled.
    */
   private ChatEventManager.ChatEventListener friendEventListener = new ChatEventManager.ChatEventListener() {

      @Override
      public boolean onChatEvent(MessageObj message, Map<String, String> data) {
         String eventType = data.get("eventType");
         // A profile update refreshes the matching member row if that user is in the list.
         if ("user.profile.updated".equals(eventType)) {
            String actor = data.get("actor");
            refreshFriend(actor);
         } else if ("group.member.created".equals(eventType)
           || "group.member.deleted".equals(eventType)
           || "group.member.leaved".equals(eventType)) {
            String groupId = data.get("groupId");
            // Member events for this group reload it from the local database only. applyGroup
            // copies just the display name, so the member list is not reloaded here.
            if (group != null && String.valueOf(group.groupId).equals(groupId)) {
               new GroupLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, groupId);
            }
         }
         return true;
      }

      private void refreshFriend(String memberStr) {
         try {
            if (memberStr == null || memberAdapter == null) {
               return;
            }

            // A non-numeric actor throws NumberFormatException here. The surrounding catch
            // swallows it, as it does any other failure in the refresh.
            long userId = Long.valueOf(memberStr);
            // containsFriend probes by userId, so the profile database is read only for users
            // already in the list.
            if (memberAdapter.containsFriend(userId)) {
               Friend updatedFriend = DatabaseManager.getProfileDao().getFriend(memberStr);
               if (updatedFriend != null) {
                  memberAdapter.updateFriend(updatedFriend);
                  // refresh posts notifyDataSetChanged through runOnUiThread, because adapter
                  // changes must be announced on the main thread.
                  memberAdapter.refresh();
               }
            }
         } catch (Exception e) {
         }
      }
   };

   private AdapterView.OnItemClickListener memberClickListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         // Only non-Dual groups get the "add people" header, so headerCount is 0 or 1. Example:
         // with a header, position 0 opens the member picker and position 3 maps to adapter item
         // 2.
         int headerCount = ((ListView)parent).getHeaderViewsCount();
         boolean isHeader = position < headerCount;

         if (isHeader) {
            openAddMembers();
         } else {
            Friend member = memberAdapter.getItem(position - headerCount);
            if (member != null) {
               openProfile(member.userId);
            }
         }
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.u_activity_message_setting);

      memberListView = (ListView) findViewById(R.id.memberListView);
      memberListView.setOnItemClickListener(memberClickListener);

      editButton = findViewById(R.id.edit);
      editButton.setOnClickListener(editNameListener);

      avatarMask = findViewById(R.id.avatarMask);
      avatarView = (ImageView) findViewById(R.id.avatar);
      avatarView.setOnClickListener(avatarListener);
      backButton = findViewById(R.id.back);
      backButton.setOnClickListener(backListener);
      doneButton = findViewById(R.id.done);
      doneButton.setOnClickListener(doneListener);
      titleView = (TextView) findViewById(R.id.title);

      muteCheckbox = findViewById(R.id.checkbox);
      // setBackground exists from API 16 (Jelly Bean); older versions only have
      // setBackgroundDrawable.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
         muteCheckbox.setBackground(UserSession.getCheckboxBackground());
      } else {
         muteCheckbox.setBackgroundDrawable(UserSession.getCheckboxBackground());
      }
      muteCheckbox.setOnClickListener(muteListener);

      // Starts receiving chat events before group is read from the intent. The listener checks
      // group and memberAdapter for null before using them.
      ChatEventManager.getInstance().addListener(friendEventListener);

      groupNameText = (TextView) findViewById(R.id.TextViewGroupName);
      groupNameEdit = (EditText) findViewById(R.id.EditTextGroupName);


      // Pans the window instead of resizing it when the keyboard shows, and starts with the
      // keyboard hidden.
      getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      // Detect when name changes
      groupNameEdit.addTextChangedListener(new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
            updateDoneButton();
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }
      });

      // When the field loses focus, the typed text is copied to the label even if it was not
      // saved. The label and edit button are hidden while the field has focus and shown again
      // afterwards.
      groupNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public void onFocusChange(View v, boolean hasFocus) {

            if (!groupNameEdit.hasFocus()) {
               groupNameText.setText(groupNameEdit.getText());
            }

            groupNameText.setVisibility(hasFocus ? View.INVISIBLE : View.VISIBLE);
            editButton.setVisibility(hasFocus ? View.INVISIBLE : View.VISIBLE);
            groupNameEdit.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
         }
      });

      groupNameText.setOnClickListener(editNameListener);
      leaveGroupButton = findViewById(R.id.leaveGroup);
      leaveGroupButton.setOnClickListener(leaveListener);
      groupNameLayout = (LinearLayout) findViewById(R.id.LinearLayoutGroupName);
      friendController = new FriendsManager(this);
      // Without a "Group" extra nothing below is bound except the name width and the title.
      group = getIntent().getParcelableExtra("Group");
      if (group != null) {
         // groupType is dereferenced here, so an incoming group must carry a type. Two-person
         // chats get no header for adding members.
         if (!group.groupType.equals("Dual")) {
            // The header is added before initAdapter sets the adapter. On platform versions before
            // KitKat, ListView refuses addHeaderView once an adapter is set.
            addHeaderView(getLayoutInflater(), memberListView);
         }
         // initAdapter must run before loadMembers, whose results go into memberAdapter.
         initAdapter(group);
         updateAvatar(group);
         loadMembers(group);
         bindGroupName(group);
         updateLeaveVisibility(group);
         muteCheckbox.setSelected(group.isMuted);
         // Done starts hidden because the edit field still holds the stored name.
         updateDoneButton();
      }

      adjustNameWidth();
      updateTitle();
   }

   /*
   * Sets the max width of the group name text view
   * to the screen width minus the widths beside it.
    */
   private void adjustNameWidth() {
      DisplayMetrics displayMetrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

      // Adds up the fixed dimensions on each side of the label.
      int rightWidth =
        (getResources().getDimensionPixelSize(R.dimen.t21dp) +
          getResources().getDimensionPixelSize(R.dimen.t62dp) +
          getResources().getDimensionPixelSize(R.dimen.t11dp));
      int leftWidth =
        (getResources().getDimensionPixelSize(R.dimen.t3dp) +
          getResources().getDimensionPixelSize(R.dimen.t26dp) +
          getResources().getDimensionPixelSize(R.dimen.t10dp));
      // Example: a screen 1080 pixels wide with 300 pixels on the right and 150 on the left gives
      // a label max width of 630 pixels.
      int maxWidth = displayMetrics.widthPixels - rightWidth - leftWidth;
      groupNameText.setMaxWidth(maxWidth);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      backButton.setOnClickListener(null);
      groupNameEdit.setOnClickListener(null);
      doneButton.setOnClickListener(null);
      muteCheckbox.setOnClickListener(null);
      leaveGroupButton.setOnClickListener(null);
      memberListView.setOnItemClickListener(null);

      // Stops chat events from reaching this activity, then releases the friends manager that
      // every request here uses.
      ChatEventManager.getInstance().removeListener(friendEventListener);
      friendController.release();
   }

   @Override
   public void onBackPressed() {
      finishWithResult();
   }

   private void finishWithResult() {
      // Non-null only after a successful rename or mute save.
      if (updatedGroup != null) {
         Intent data = new Intent();
         data.putExtra("Group", updatedGroup);
         setResult(Activity.RESULT_OK, data);
      }

      StringUtils2.setSoftKeyboardVisible(this, false);
      finish();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // from album
      if (requestCode == 0) {
         // Request 0: the picked URI is resolved before cropping. A cancelled pick does nothing.
         if (resultCode == RESULT_OK) {
            Uri originUri = data.getData();
            cropAvatar(StringUtils2.resolveImageUri(this, originUri));
         }
      }
      // from camera
      else if (requestCode == 1) {
         if (resultCode == RESULT_OK) {
            // Request 1: photoPath was set by startCamera, and the captured file is cropped next.
            if (photoPath != null) {
               File photoFile = new File(this.photoPath);
               cropAvatar(Uri.fromFile(photoFile));
            }
         }
      }
      // from crop after getting from album/camera
      else if (requestCode == 2) {
         // Request 2: cropAvatar replaced photoPath with the crop output file, which becomes the
         // upload item.
         if (resultCode == RESULT_OK) {
            if (photoPath != null) {
               ImageItem mi = StringUtils2.createImageItem(this, photoPath);
               uploadAvatar(group, mi);
            }
         }
      } else if (requestCode == 3) {
         if (resultCode == RESULT_OK) {
            // Request 3: the picker returns the chosen user ids under "CheckedList", and they are
            // sent as new members.
            ArrayList<Long> checkedList = (ArrayList<Long>) data.getSerializableExtra("CheckedList");
            addMembers(group, checkedList);
         }
      }
   }

   private void addHeaderView(LayoutInflater inflator, ListView listView) {
      // Inflated with the list as parent so the layout params are set, but not attached, because
      // addHeaderView attaches it.
      View header = inflator.inflate(R.layout.u_view_header_add_people, listView, false);
      listView.addHeaderView(header);
   }

   private void openAddMembers() {
      Intent intent = new Intent(this, SelectUsersActivity.class);
      // Current members and this group are passed so the picker can leave them out. getMembers
      // copies the adapter's items into an ArrayList because the extra needs one.
      intent.putParcelableArrayListExtra("ExcludeUserList", memberAdapter.getMembers());
      ArrayList<Group> groupList = new ArrayList<>();
      groupList.add(group);
      intent.putParcelableArrayListExtra("ExcludeGroupList", groupList);
      startActivityForResult(intent, 3);
   }

   private void updateAvatar(Group group) {
      // A single avatar is shown from its URI together with the mask. Otherwise the default group
      // picture is shown without the mask.
      if (group.hasSingleAvatar()) {
         avatarView.setImageURI(Uri.parse(group.avatar));
         avatarMask.setVisibility(View.VISIBLE);
      } else {
         avatarView.setImageResource(R.drawable.u_group_chat_photo);
         avatarMask.setVisibility(View.GONE);
      }
   }

   private void updateAvatarFromFile(final File file) {
      // Called from the upload callback, so the view changes are posted to the main thread.
      // group.avatar takes the new local path.
      this.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            group.avatar = photoPath;
            avatarView.setVisibility(View.VISIBLE);
            avatarView.setImageURI(Uri.fromFile(file));
            avatarMask.setVisibility(View.VISIBLE);
         }
      });
   }

   private void updateTitle() {
      String title = getString(R.string.u_message_setting);
      titleView.setText(title);
   }

   private void finishLeaveGroup() {
      Intent data = new Intent();
      // Tells the caller the group was left. No "Group" extra is sent on this path.
      data.putExtra("isLeaveGroup", true);
      setResult(RESULT_OK, data);
      finish();
   }


   private void initAdapter(Group group) {
      // Starts empty, and addFriends fills it later. The adapter's constructor also assigns the
      // activity's group.
      memberAdapter = new MemberAdapter(this, 0, new ArrayList<Friend>(), group);
      memberListView.setAdapter(memberAdapter);
   }

   private void updateDoneButton() {
      if (isGroupNameChanged()) {
         doneButton.setVisibility(View.VISIBLE);
      } else {
         doneButton.setVisibility(View.INVISIBLE);
      }
   }

   private void bindGroupName(Group group) {
      // Dual chats hide the whole name row. A null displayName leaves both name views unchanged.
      if (group.groupType.equals("Dual")) {
         groupNameLayout.setVisibility(View.GONE);
      } else if (group.displayName != null) {
         groupNameEdit.setText(group.displayName);
         groupNameText.setText(group.displayName);
      }
   }

   /**
    * The leave button is hidden for Dual chats and shown for every other type, including a null
    * type.
    */
   private void updateLeaveVisibility(Group group) {
      if (group.groupType != null && group.groupType.equals("Dual")) {
         leaveGroupButton.setVisibility(View.GONE);
      } else {
         leaveGroupButton.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Each batch is added, the whole list is re-sorted by name, and the current user is moved to
    * the end, so paged loads keep one order.
    */
   private void addFriends(List<Friend> members) {
      if (members != null) {
         memberAdapter.addAll(members);
         memberAdapter.sort(new Friend.FriendNameComparator());
         moveSelfToEnd();
      }
   }

   private boolean isGroupNameChanged() {
      boolean isChanged = false;
      if (group != null) {
         // The stored name is cut to 30 characters before the comparison. Example: stored "Team"
         // and edited "Team A" count as changed. An empty edit never counts, and Dual chats never
         // do.
         String groupName = group.displayName == null ? "" : group.displayName.length() > 30 ? group.displayName.substring(0, 30) : group.displayName;
         String editName = groupNameEdit.getText().toString();
         if (!group.groupType.equals("Dual")
           && !groupName.equals(editName)
           && !editName.isEmpty()) {
            isChanged = true;
         }
      }
      return isChanged;
   }

   private void moveSelfToEnd() {
      if (memberAdapter == null || memberAdapter.isEmpty() == true) {
         return;
      }
      Friend appMember = null;

      // Scans the whole list, and the last row with the current user's id is the one moved.
      // Example: [Ann, Me, Zoe] becomes [Ann, Zoe, Me].
      for (int position = 0; position < memberAdapter.getCount(); position++) {
         Friend friend = memberAdapter.getItem(position);
         if (friend != null
           && friend.userId == UserSession.getInstance().getUserId()) {
            appMember = friend;
         }
      }
      if (appMember != null) {
         memberAdapter.remove(appMember);
         memberAdapter.add(appMember);
      }
   }

   /**
    * Reads the cached members on a pool thread, then on the main thread either shows them or falls
    * back to the server.
    */
   private void loadMembers(final Group group) {
      new AsyncTask<Void, Void, List<Friend>>() {
         @Override
         protected List<Friend> doInBackground(
           Void... params) {
            return queryMembers(params);
         }

         @Override
         public void onPostExecute(List<Friend> friends) {
            showMembers(friends);
         }

         private boolean allHaveUserId(List<Friend> friends) {
            for (Friend f : friends) {
               if (!f.hasUserId()) {
                  return false;
               }
            }
            return true;
         }

         // Runs off the main thread. A null return means the members are fetched from the server
         // instead.
         protected List<Friend> queryMembers(final Void... unused) {
            List<Friend> cachedFriends = DatabaseManager.getProfileDao()
              .getGroupMembers(group.groupId);
            // One cached member without a userId discards the whole cache, and members load from
            // the server instead. An empty cache also loads from the server.
            if (!cachedFriends.isEmpty() && allHaveUserId(cachedFriends)) {
               return cachedFriends;
            }
            return null;
         }

         public void showMembers(List<Friend> friends) {
            if (friends != null) {
               addFriends(friends);
            } else {
               // Server paging starts at page 1.
               loadMemberPage(group, 1);
            }
         }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   private void loadMemberPage(final Group group, int page) {
      // Always passes false, so page loads started here show no progress dialog and their
      // callbacks get a null dialog.
      fetchMemberPage(group, page, false);
   }

   private void fetchMemberPage(final Group group, int page, boolean createProgress) {
      ProgressDialog pd = null;
      if (createProgress) {
         pd = ProgressDialog.show(MessageSettingActivity.this, "",
           getString(R.string.u_loading), true);
      }
      // One callback per page. It carries the page number and starts the next request itself.
      final MemberPageCallback cb = new MemberPageCallback(group, page, pd);
      FriendRequests.listGroupMembers(friendController, group.groupId, page, cb, cb).execute();
   }

   private class MemberPageCallback implements
     FriendCallbacks.ResultCallback2<List<Friend>>, FriendCallbacks.ErrorCallback {
      private ProgressDialog dialog;
      private Group group;
      private int page = 1;

      public MemberPageCallback(Group group, int page, ProgressDialog dialog) {
         this.group = group;
         this.page = page;
         this.dialog = dialog;
      }

      /**
       * A null result is ignored, which also ends the paging.
       */
      @Override
      public void onResult(List<Friend> result) {
         if (result != null) {
            addFriends(result);
            // A full page means more members may follow.
            if (result.size() == 20) {
               // Example: 45 members load as page 1 with 20, page 2 with 20, then page 3 with 5,
               // which stops the chain.
               loadNextPage();
            } else {
               if (dialog != null) {
                  dialog.dismiss();
               }
            }
         }
      }

      /**
       * An error stops further pages, and members already added stay in the list.
       */
      @Override
      public void onError(String errorMsg) {
         if (dialog != null) {
            dialog.dismiss();
         }
      }

      /**
       * loadMemberPage creates a new MemberPageCallback for the next page; this instance only
       * supplies the incremented number.
       */
      private void loadNextPage() {
         ++this.page;
         loadMemberPage(group, page);
      }
   }

   /**
    * Lists the group's members as Friend rows, each with one action button whose meaning depends
    * on the chat type.
    */
   private class MemberAdapter extends ArrayAdapter<Friend> {
      private View.OnClickListener buttonListener = null;

      public MemberAdapter(Context context, int resource, List<Friend> members, Group g) {
         super(context, resource, members);
         // group here is the activity's field, because the adapter declares none of its own. It is
         // set to the same object that was passed in.
         group = g;
         // The click handler is chosen once. Dual chats or a missing group get block and unblock;
         // other groups get remove.
         buttonListener = isDualOrNoGroup()
           ? new BlockToggleListener() : new RemoveMemberListener();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         MemberViewHolder holder = null;
         // Rows are recycled through a holder stored as the view's tag. The button listener is
         // attached only when a row is first inflated.
         if (convertView == null) {
            LayoutInflater inflater =
              (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
              R.layout.u_view_item_group_member, parent, false);

            holder = new MemberViewHolder();
            holder.displayName = (TextView) convertView.findViewById(R.id.displayName);
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
            holder.actionButton = (TextView) convertView.findViewById(R.id.blockBtn);
            holder.actionButton.setOnClickListener(buttonListener);
            convertView.setTag(holder);
         } else {
            holder = (MemberViewHolder) convertView.getTag();
         }

         Friend item = getItem(position);
         if (item != null) {
            if (item.getDisplayName() != null)
               holder.displayName.setText(item.getDisplayName());
            if (item.avatar != null)
               LoadImageUtils.loadFriendAvatar(getContext(), item, holder.avatar);
            // The button's tag is reset to the row's Friend on every bind, so a recycled button
            // acts on the member now shown.
            bindMemberButton(holder, item);
         }
         return convertView;
      }

      private void bindMemberButton(MemberViewHolder holder, Friend friend) {
         if (isDualOrNoGroup()) {
            bindBlockButton(holder, friend);
         } else {
            bindRemoveButton(holder, friend);
         }

         holder.actionButton.setTag(friend);
      }

      private void bindBlockButton(MemberViewHolder holder, Friend friend) {
         // The current user's own row never shows the button. Other rows show Unblock or Block
         // according to their flag.
         if (friend.userId == UserSession.getInstance().getUserId()) {
            holder.actionButton.setVisibility(View.INVISIBLE);
         } else if (friend.isBlocked) {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setText(R.string.u_unblock);
         } else {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setText(R.string.u_message_setting_block);
         }
      }

      private void bindRemoveButton(MemberViewHolder holder, Friend friend) {
         if (friend.userId == UserSession.getInstance().getUserId()) {
            holder.actionButton.setVisibility(View.INVISIBLE);
         } else {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setText(R.string.u_message_setting_remove);
         }
      }

      public void updateFriend(Friend friend) {
         Friend f = getItem(getPosition(friend));
         if (f != null) {
            f.copyFrom(friend);
         }
      }

      /**
       * ArrayAdapter.getPosition searches with equals, and this probe carries only userId, so a
       * match depends on Friend.equals comparing that field.
       */
      public boolean containsFriend(long userId) {
         Friend f = new Friend();
         f.userId = userId;
         return getPosition(f) >= 0;
      }

      /**
       * Acts only when the adapter's context is an Activity, which it is here because initAdapter
       * passes this.
       */
      public void refresh() {
         if (getContext() instanceof Activity) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  MemberAdapter.this.notifyDataSetChanged();
               }
            });
         }
      }

      private boolean isDualOrNoGroup() {
         return group == null || group.groupType.equals("Dual");
      }

      public ArrayList<Friend> getMembers() {
         ArrayList<Friend> ret = new ArrayList<Friend>();
         for (int i = 0; i < getCount(); ++i) {
            ret.add(getItem(i));
         }
         return ret;
      }

      private class MemberViewHolder {
         ImageView avatar;
         TextView displayName;
         TextView actionButton;
      }

      private class BlockToggleListener implements View.OnClickListener {
         @Override
         public void onClick(View v) {
            // The tag holds the Friend set by bindMemberButton. Blocking asks for confirmation
            // first; unblocking does not.
            if (v.getTag() instanceof Friend) {
               Friend friend = (Friend) v.getTag();
               if (friend.isBlocked) {
                  unblockFriend(friend);
               } else {
                  confirmBlock(friend);
               }
            }
         }
      }

      private class RemoveMemberListener implements View.OnClickListener {
         @Override
         public void onClick(View v) {
            if (v.getTag() instanceof Friend) {
               Friend friend = (Friend) v.getTag();
               // The member is removed on the server first, and the row goes away only after
               // RemoveMemberCallback succeeds.
               kickMember(group, friend);
            }
         }
      }
   }

   /**
    * Runs after the server confirms the leave. The local group is deleted on a pool thread, then
    * the screen closes and the deletion is announced.
    */
   private void leaveGroupTask() {
      new AsyncTask<Void, Void, Void>() {

         @Override
         protected Void doInBackground(Void... params) {
            return leaveInBackground(params);
         }

         @Override
         public void onPostExecute(Void v) {
            onLeaveFinished(v);
         }

         protected Void leaveInBackground(Void... unused) {
            ChatListHandler.deleteGroup(group);
            return null;
         }

         public void onLeaveFinished(Void unused) {
            finishLeaveGroup();
            // Announced after finish is requested, so listeners hear of the deletion while this
            // screen is closing.
            ChatListHandler.notifyGroupDeleted(group.groupId);
         }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   /**
    * Sends the server call first. Local deletion happens only in LeaveGroupCallback.onResult; an
    * error just closes the dialog and the screen stays open.
    */
   private void leaveGroup() {
      ProgressDialog pd = ProgressDialog.show(MessageSettingActivity.this, "",
        getString(R.string.u_loading), true);
      long groupId = group.groupId;
      final LeaveGroupCallback cb = new LeaveGroupCallback(pd);
      FriendRequests.leaveGroup(friendController, groupId, cb, cb).execute();
   }

   private class LeaveGroupCallback implements
     FriendCallbacks.ResultCallback2, FriendCallbacks.ErrorCallback {
      private ProgressDialog dialog;

      public LeaveGroupCallback(ProgressDialog dialog) {
         this.dialog = dialog;
      }

      @Override
      public void onResult(Object result) {
         if (dialog != null) {
            dialog.dismiss();
         }

         leaveGroupTask();
      }

      @Override
      public void onError(String errorMsg) {
         if (dialog != null) {
            dialog.dismiss();
         }
      }
   }

   /**
    * Called after the server has removed the member. It deletes the membership from the local
    * database off the main thread, then drops the row.
    */
   private void removeMember(final Group group, final Friend friend) {
      new AsyncTask<Void, Void, Void>() {
         @Override
         protected Void doInBackground(
           Void... params) {
            return removeInBackground(params);
         }

         @Override
         public void onPostExecute(Void v) {
            onRemoved(v);
         }

         protected Void removeInBackground(final Void... unused) {
            DatabaseManager.getTaskDao().removeMember(
              group.groupId, friend.userId);
            return null;
         }

         // ArrayAdapter.remove notifies the list by default, so the row disappears at once.
         public void onRemoved(Void unused) {
            if (memberAdapter != null) {
               memberAdapter.remove(friend);
            }
         }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   private void kickMember(final Group group, final Friend friend) {
      ProgressDialog pd = ProgressDialog.show(MessageSettingActivity.this, "",
        getString(R.string.u_loading), true);
      long groupId = MessageSettingActivity.this.group.groupId;
      long userId = friend.userId;
      final RemoveMemberCallback cb = new RemoveMemberCallback(pd, group, friend);
      FriendRequests.deleteMembers(friendController, groupId, userId, cb, cb).execute();
   }

   private class RemoveMemberCallback implements FriendCallbacks.ResultCallback2, FriendCallbacks.ErrorCallback {
      private ProgressDialog dialog;
      private Group group;
      private Friend friend;

      public RemoveMemberCallback(ProgressDialog dialog, Group group, Friend friend) {
         this.dialog = dialog;
         this.group = group;
         this.friend = friend;
      }

      @Override
      public void onResult(Object result) {
         if (dialog != null) {
            dialog.dismiss();
         }
         MessageSettingActivity.this.removeMember(group, friend);
      }

      @Override
      public void onError(String errorMsg) {
         if (dialog != null) {
            dialog.dismiss();
         }
      }
   }

   /**
    * Handles the updateGroup response from saveGroup, for both renames and mute changes.
    */
   private class RenameGroupCallback implements FriendCallbacks.ResultCallback2,
     FriendCallbacks.ErrorCallback {
      private ProgressDialog dialog;

      public RenameGroupCallback(ProgressDialog dialog) {
         this.dialog = dialog;
      }

      @Override
      public void onResult(Object result) {
         if (dialog != null) {
            dialog.dismiss();
         }
         // The response object becomes both the current group and the one returned on exit, so
         // later name comparisons use its displayName.
         updatedGroup = (Group) result;
         group = updatedGroup;
         updateDoneButton();
         // Hides the edit field once the save has succeeded.
         groupNameEdit.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onError(String errorMsg) {
         if (dialog != null) {
            dialog.dismiss();
         }
      }
   }

   /**
    * Handles the addGroupMembers response. On success the list is cleared and rebuilt from the
    * server starting at page 1, using the returned group rather than merging the new ids.
    */
   private class GroupSaveCallback implements FriendCallbacks.ResultCallback2<Group>, FriendCallbacks.ErrorCallback {
      ProgressDialog dialog;

      public GroupSaveCallback(ProgressDialog dialog) {
         this.dialog = dialog;
      }

      @Override
      public void onResult(Group g) {
         if (dialog != null) {
            dialog.dismiss();
         }

         memberAdapter.clear();
         loadMemberPage(g, 1);
      }

      @Override
      public void onError(String error) {
         if (dialog != null) {
            dialog.dismiss();
         }
         // Only this exact error text gets an alert. Any other error only closes the progress
         // dialog.
         if (error != null && error.equals("Too many participants")) {
            StringUtils2.showAlertDialog(
              MessageSettingActivity.this
              , R.string.u_error_too_many_people_title
              , R.string.u_error_too_many_people
              , R.string.u_ok, 0, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
               }
            }, null);
         }
      }
   }

   private void saveGroup() {
      ProgressDialog pd = ProgressDialog.show(MessageSettingActivity.this, "",
        getString(R.string.u_loading), true);
      long groupId = group.groupId;
      // newName is null when the name is unchanged, so a mute toggle on its own sends only the
      // mute flag.
      String newName = isGroupNameChanged() ? groupNameEdit.getText().toString() : null;
      boolean isMute = muteCheckbox.isSelected();
      RenameGroupCallback cb = new RenameGroupCallback(pd);
      FriendRequests.updateGroup(friendController, groupId, newName,
        isMute, null, null, cb, cb).execute();
   }

   /**
    * Reloads the group from the local database by its id string after a member event for this
    * group.
    */
   private class GroupLoadTask extends AsyncTask<String, Void, Group> {
      @Override
      protected Group doInBackground(String... params) {
         return loadGroup(params);
      }

      @Override
      public void onPostExecute(Group result) {
         applyGroup(result);
      }

      protected Group loadGroup(String... params) {
         if (params == null || params.length == 0) {
            return null;
         }

         Group result = null;
         // params[0] is the groupId taken from the chat event data. A missing row gives null, and
         // applyGroup then does nothing.
         Group g = DatabaseManager.getGroupDao().getGroup(params[0]);
         if (g != null) {
            result = g;
         }
         return result;
      }

      /**
       * Copies only displayName into the current group and keeps its other fields. The name is
       * bound using the loaded group's type.
       */
      public void applyGroup(Group g) {
         if (g != null) {
            group.displayName = g.displayName;
            bindGroupName(g);
         }
      }
   }

   /**
    * Called after the server confirms the block or unblock. It sets the flag on the Friend the row
    * shows, stores only its "IsBlocked" field in the profile database off the main thread, then
    * redraws the list so the button text updates.
    */
   private void setFriendBlocked(final Friend friend, final boolean isBlocked) {
      new AsyncTask<Void, Void, Void>() {
         @Override
         protected Void doInBackground(
           Void... voids) {
            return saveBlockedInBackground(voids);
         }

         @Override
         public void onPostExecute(Void v) {
            onBlockedChanged(v);
         }

         protected Void saveBlockedInBackground(
           final Void... unused) {
            friend.isBlocked = isBlocked;
            DatabaseManager.getProfileDao().updateFriendField(
              String.valueOf(friend.userId),
              friend, "IsBlocked");
            return null;
         }

         public void onBlockedChanged(Void unused) {
            if (memberAdapter != null) {
               memberAdapter.notifyDataSetChanged();
            }
         }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   private void blockFriend(Friend friend) {
      ProgressDialog pd = ProgressDialog.show(MessageSettingActivity.this, "",
        getString(R.string.u_loading), true);

      BlockCallback cb = new BlockCallback(pd, friend);
      FriendRequests.blockUser(friendController, friend.userId, cb, cb).execute();
   }

   private class BlockCallback implements
     FriendCallbacks.ResultCallback2, FriendCallbacks.ErrorCallback {
      private ProgressDialog dialog;
      private Friend friend;

      public BlockCallback(ProgressDialog dialog, Friend friend) {
         this.dialog = dialog;
         this.friend = friend;
      }

      @Override
      public void onResult(Object result) {
         if (dialog != null) {
            dialog.dismiss();
         }
         // Local state changes only after the server succeeds. On error the flag stays as it was.
         setFriendBlocked(friend, true);
      }

      @Override
      public void onError(String errorMsg) {
         if (dialog != null) {
            dialog.dismiss();
         }
      }
   }

   private void unblockFriend(Friend friend) {
      ProgressDialog pd = ProgressDialog.show(MessageSettingActivity.this, "",
        getString(R.string.u_loading), true);

      UnblockCallback cb = new UnblockCallback(pd, friend);
      FriendRequests.unblockUser(friendController, friend.userId, cb, cb).execute();
   }

   private class UnblockCallback implements
     FriendCallbacks.ResultCallback2, FriendCallbacks.ErrorCallback {
      private ProgressDialog dialog;
      private Friend friend;

      public UnblockCallback(ProgressDialog dialog, Friend friend) {
         this.dialog = dialog;
         this.friend = friend;
      }

      @Override
      public void onResult(Object result) {
         if (dialog != null) {
            dialog.dismiss();
         }
         setFriendBlocked(friend, false);
      }

      @Override
      public void onError(String error) {
         if (dialog != null) {
            dialog.dismiss();
         }
      }
   }

   /**
    * Cancel just closes the dialog. Only the positive button sends the block.
    */
   private void confirmBlock(final Friend friend) {
      StringUtils2.showAlertDialog(this,
        R.string.u_message_setting_block_alert_title,
        R.string.u_message_setting_block_alert_description,
        R.string.u_message_setting_block_alert_postive_click,
        R.string.u_message_setting_block_alert_nagtive_click,
        new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              blockFriend(friend);
           }
        }, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
           }
        });
   }

   /**
    * memberIds are the ids returned by the picker under "CheckedList".
    */
   private void addMembers(Group group, List<Long> memberIds) {
      ProgressDialog pd = ProgressDialog.show(MessageSettingActivity.this, "",
        getString(R.string.u_loading), true);
      long groupId = group.groupId;
      GroupSaveCallback cb = new GroupSaveCallback(pd);
      FriendRequests.addGroupMembers(
        friendController, groupId, memberIds, cb, cb).execute();
   }

   /**
    * Looks up an app for the crop action. If one is found, it asks for a square 512 by 512 crop
    * written to a fresh photoPath file. Returns true only when the crop activity was started.
    */
   private boolean cropAvatar(Uri currentImageUri) {
      Intent cropIntent = StringUtils2.findPreferredIntent(this
        , "com.android.camera.action.CROP", "image/*"
        , "gallery", "google");

      // Without a crop app or an input URI nothing starts, and the image is neither cropped nor
      // uploaded.
      if (cropIntent.getComponent() != null && currentImageUri != null) {
         photoPath = StringUtils2.createPhotoFilePath();
         if(photoPath != null) {
            Uri croppedImageUri = UriUtils.toShareableUri(Uri.fromFile(new File(photoPath)));
            // The source URI is also made shareable so the crop app can read it.
            cropIntent.setDataAndType(UriUtils.toShareableUri(currentImageUri), "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 512);
            cropIntent.putExtra("outputY", 512);
            // With return-data false the crop app writes the image to EXTRA_OUTPUT instead of
            // putting it in the result intent.
            cropIntent.putExtra("return-data", false);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, croppedImageUri);
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            UriUtils.grantUriPermission(cropIntent, croppedImageUri, true);

            startActivityForResult(cropIntent, 2);
            UserSession.getInstance().setLaunchingExternalActivity(true);
            return true;
         }
         else {
            return false;
         }
      }
      return false;
   }

   /**
    * Opens the member's profile by dispatching a LINK event that carries the user's profile link.
    */
   private void openProfile(long userId) {
      UModuleEventManager.getInstance().dispatch(
        new UModuleEventManager.Event2(MessageSettingActivity.this,
          UModuleEventManager.EventType.LINK, UserSession.getProfileLink(userId)));
   }

   private void uploadAvatar(Group group, ImageItem imageItem) {

      if (imageItem == null) return;
      // This local photoPath shadows the field. It is the image item's path, which here is the
      // crop output.
      String photoPath = imageItem.getPath();
      File f = new File(photoPath);
      imageItem.setName(f.getName());

      if (photoPath != null) { // upload new photo
         progressDialog = ProgressDialog.show(MessageSettingActivity.this, "",
           getString(R.string.u_loading), true);
         doUpload(group, imageItem);
      }
   }

   private void doUpload(Group group, ImageItem imageItem) {
      // The upload is tied to the group's chatId.
      UploadMediaHelper helper = new UploadMediaHelper(group.chatId, imageItem);
      helper.setCallback(new UploadMediaHelper.UploadListener() {
         @Override
         public void onStart(UploadMediaHelper uploadHelper) {
             // Each stage checks its own failure status. On failure it shows a server error and
             // closes the progress dialog if it is still showing.
             if (uploadHelper.getPhotoStatus() == UploadUtils.UploadResultType.STEP_1_FAIL) {
                StringUtils2.showMessage(
                  MessageSettingActivity.this, getString(R.string.u_error_server_response));
                if (progressDialog != null && progressDialog.isShowing()) {
                   progressDialog.dismiss();
                }
             }
         }

         @Override
         public void onProgress(UploadMediaHelper uploadHelper) {
         }

         @Override
         public void onStep2Complete(UploadMediaHelper uploadHelper) {

             if (uploadHelper.getPhotoStatus() == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL) {
                StringUtils2.showMessage(
                  MessageSettingActivity.this, getString(R.string.u_error_server_response));
                if (progressDialog != null && progressDialog.isShowing()) {
                   progressDialog.dismiss();
                }
             }
         }

         @Override
         public void onStep3Complete(UploadMediaHelper uploadHelper) {
            UploadUtils.UploadResultType type = uploadHelper.getPhotoStatus();
            // A status still at STEP_1_SUCCESS is skipped. STEP_3_SUCCESS shows the new avatar,
            // and any other status is reported as a server error.
            if (type != UploadUtils.UploadResultType.STEP_1_SUCCESS) {
               if (type == UploadUtils.UploadResultType.STEP_3_SUCCESS) {
                  // photoPath here is the field, which still points at the crop output.
                  updateAvatarFromFile(new File(photoPath));
                  if(progressDialog != null && progressDialog.isShowing()) {
                     progressDialog.dismiss();
                  }
               } else {
                  StringUtils2.showMessage(MessageSettingActivity.this, getString(R.string.u_error_server_response));
                  if (progressDialog != null && progressDialog.isShowing()) {
                     progressDialog.dismiss();
                  }
               }
            }
         }
      });
      helper.startUpload();
   }
}
