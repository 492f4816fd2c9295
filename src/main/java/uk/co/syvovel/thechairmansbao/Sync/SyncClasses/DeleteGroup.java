package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;

/**
 * Deletes a word group on the server (DELETE on the playlist URL, as PutGroup addresses it).
 */
public class DeleteGroup {

    public void deleteWordGroup(int groupId, DefaultCallback defaultCallback){
        new DeleteUserItem("playlist", "Group Deleted").delete(groupId, defaultCallback);
    }
}
