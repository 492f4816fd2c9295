/*
 * Describes one sidebar entry by id, title, SidebarType and an optional playlist key. The copy
 * constructor gives a copy with no null fields: null fields, or a null source, become empty
 * strings and type ALL.
 */
package uk.co.syvovel.thechairmansbao.Datatypes;

public class SidebarTitle {

    private String id;
    private String title;
    private SidebarType type;
    private String playlistKey;

    /**
     * Leaves playlistKey null; only setPlaylistKey or the copy constructor gives it a value.
     */
    public SidebarTitle(String id, String title, SidebarType type) {
        this.id = id;
        this.title = title;
        this.type = type;
    }

    /**
     * Example: copying an entry built by the three-argument constructor turns its null playlistKey
     * into "", so getPlaylistKey on the copy does not return null.
     */
    public SidebarTitle(SidebarTitle oldSidebarTitle) {
        if (oldSidebarTitle!=null) {
            if (oldSidebarTitle.getId() != null) {
                id = oldSidebarTitle.getId();
            } else {
                id = "";
            }

            if (oldSidebarTitle.getTitle() != null) {
                title = oldSidebarTitle.getTitle();
            } else {
                title = "";
            }

            if (oldSidebarTitle.getType()!=null) {
                type = oldSidebarTitle.getType();
            } else {
                type = SidebarType.ALL;
            }

            if (oldSidebarTitle.getPlaylistKey()!=null) {
                playlistKey = oldSidebarTitle.getPlaylistKey();
            } else {
                playlistKey = "";
            }
        } else {
            id = "";
            title = "";
            type = SidebarType.ALL;
            playlistKey = "";
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public SidebarType getType() {
        return type;
    }

    public void setType(SidebarType type) {
        this.type = type;
    }

    public String getPlaylistKey() {
        return playlistKey;
    }

    public void setPlaylistKey(String playlistKey) {
        this.playlistKey = playlistKey;
    }

    /**
     * ALL is the fallback type used when copying a null entry or one with a null type.
     */
    public enum SidebarType {
        HEADER,
        ADD_NEW_GROUP,
        GROUP,
        STATUS,
        HSK_LEVEL,
        ALL
    }
}
