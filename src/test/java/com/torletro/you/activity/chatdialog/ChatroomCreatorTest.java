/*
 * Checks that creating a chatroom from 51 member ids fails through the listener with exactly one
 * error, "Too many participants".
 */
package com.torletro.you.activity.chatdialog;

import static org.junit.Assert.assertEquals;

import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatroomCreatorTest {

    @Test
    public void tooManyMembersIsAnErrorWithoutAsking() {
        List<Long> members = new ArrayList<>();
        // Ids 1 through 51 give 51 members.
        for (long id = 1; id <= 51; id++) {
            members.add(id);
        }
        // Every onError message is collected, so the test can tell one error from several.
        List<String> errors = new ArrayList<>();
        ChatroomCreator creator = new ChatroomCreator(Globals.getAppContext(), new FriendsManager(1), members);
        creator.setListener(new ChatroomCreator.CreateListener() {
            @Override
            public void onSuccess(Group newGroup) {
            }

            @Override
            public void onError(String error) {
                errors.add(error);
            }
        });
        creator.send();
        // The list is checked right after send returns, so the error must already have been
        // reported by then.
        assertEquals(Arrays.asList("Too many participants"), errors);
    }
}
