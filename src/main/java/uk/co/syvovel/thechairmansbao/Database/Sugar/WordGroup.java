/*
 * A Sugar ORM record for a named word group, with an id and a playlist key that can be filled in
 * later. saveGroup and saveGroupIdPlaylistKey write the record; saveGroup returns the same object
 * so it can be chained.
 */
package uk.co.syvovel.thechairmansbao.Database.Sugar;

import com.orm.SugarRecord;

public class WordGroup extends SugarRecord {

    private String group_name;
    private String group_id;
    private String group_playlist_key;

    public WordGroup() {}

    /**
     * An unset id and key become "", whereas the two-argument constructor leaves the key null.
     */
    public WordGroup(String group_name) {

        this.group_id = "";
        this.group_playlist_key = "";
        this.group_name = group_name;

    }


    public WordGroup(String group_id, String group_name) {

        this.group_id = group_id;
        this.group_name = group_name;

    }

    public WordGroup(String group_id,
                     String group_name,
                     String group_playlist_key) {

        this.group_id = group_id;
        this.group_name = group_name;
        this.group_playlist_key = group_playlist_key;

    }

    /**
     * Returning this lets a new group be built and saved in a single expression.
     */
    public WordGroup saveGroup() {

        save();
        return this;

    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }


    public String getGroup_playlist_key() {
        return group_playlist_key;
    }

    public void setGroup_playlist_key(String group_playlist_key) {
        this.group_playlist_key = group_playlist_key;
    }

    /**
     * Assigns both values and then saves, so they are written to the record together.
     */
    public void saveGroupIdPlaylistKey(String group_id, String group_playlist_key) {

        this.group_id = group_id;
        this.group_playlist_key = group_playlist_key;

        this.save();

    }
}
