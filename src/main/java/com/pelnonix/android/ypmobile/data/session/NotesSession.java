/*
 * Keeps a list of business notes and the note changes waiting to be applied: one pending new-note
 * text, edited texts keyed by note id, and a set of note ids marked for deletion. The edit map and
 * delete set are created on the first call that stores into them, and the getters treat a missing
 * map or set as empty. The pending setters and clearPending methods fire a session change named
 * pendingAdd, pendingEdit or pendingDelete. marshall and unmarshall carry all of this through a
 * DataBlobStream under matching keys.
 */
package com.pelnonix.android.ypmobile.data.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.ypmobile.data.BusinessNote;
import com.pelnonix.android.ypmobile.data.Session;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NotesSession extends Session
{
    private BusinessNote[] m_notes;
    private String m_pendingAddNote;
    /**
     * Maps note id to edited text, and marshall also uses each id as that text's archive key.
     */
    private Map m_pendingEditNotes;
    /**
     * Holds the ids of notes awaiting deletion; because it is a set, marking the same id twice
     * keeps one entry.
     */
    private Set m_pendingDeleteNotes;

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() 
    {
        public NotesSession createFromParcel(Parcel in)
        {
            NotesSession r = new NotesSession();

            r.readFromParcel(in);

            return r;
        }

        public NotesSession[] newArray(int size)
        {
            return new NotesSession[size];
        }
    };

    /**
     * Drops the notes and all pending changes without firing a change.
     */
    public void clear()
    {
        m_notes = null;
        m_pendingAddNote = null;
        m_pendingEditNotes = null;
        m_pendingDeleteNotes = null;
    }

    /**
     * Fires pendingDelete even when no set exists or the id was not in it.
     */
    public void clearPendingDeleteNote(String noteId)
    {
        if (m_pendingDeleteNotes != null) 
        {
            m_pendingDeleteNotes.remove(noteId);
        }

        fireSessionChange("pendingDelete");
    }

    public void clearPendingEditNote(String noteId)
    {
        if (m_pendingEditNotes != null) 
        {
            m_pendingEditNotes.remove(noteId);
        }

        fireSessionChange("pendingEdit");
    }

    public BusinessNote[] getNotes()
    {
        return m_notes;
    }

    public String getPendingAddNote()
    {
        return m_pendingAddNote;
    }

    /**
     * Returns null both when no edit map exists and when this id has no stored text.
     */
    public String getPendingEditNote(String noteId)
    {
        return (m_pendingEditNotes != null) ? (String)m_pendingEditNotes.get(noteId) : null;
    }

    public boolean isPendingDeleteNote(String noteId)
    {
        return (m_pendingDeleteNotes != null) ? m_pendingDeleteNotes.contains(noteId) : false;
    }

    public byte[] marshall()
    {
        DataBlobStream stream;

        stream = new DataBlobStream();

        stream.write("notes", m_notes);
        stream.write("pendingAddNote", m_pendingAddNote);

        // Edit ids go under editTimestamps, and each text is written with the id itself as its
        // key, so id n1 with text Hi writes n1 = Hi. An id equal to notes or pendingAddNote would
        // therefore share that key, and a null or empty map writes nothing.
        if (m_pendingEditNotes != null && !m_pendingEditNotes.isEmpty()) 
        {
            Set keys = m_pendingEditNotes.keySet();
            String[] keyArray = new String[keys.size()];
            String noteId;

            keys.toArray(keyArray);

            stream.write("editTimestamps", keyArray);

            for (int i = 0; i < keyArray.length; i++)
            {
                noteId = keyArray[i];
                stream.write(noteId, (String)m_pendingEditNotes.get(noteId));
            }
        }

        if (m_pendingDeleteNotes != null && !m_pendingDeleteNotes.isEmpty()) 
        {
            String[] timestamps;

            timestamps = new String[m_pendingDeleteNotes.size()];

            m_pendingDeleteNotes.toArray(timestamps);

            stream.write("deleteTimestamps", timestamps);
        }

        return stream.marshall();
    }

    public void setNotes(BusinessNote[] notes)
    {
        m_notes = notes;

        fireSessionChange("notes");
    }

    public void setPendingAddNote(String pendingAddNote)
    {
        m_pendingAddNote = pendingAddNote;

        fireSessionChange("pendingAdd");
    }

    /**
     * Creates the set on first use before adding the id.
     */
    public void setPendingDeleteNote(String noteId)
    {
        if (m_pendingDeleteNotes == null) 
        {
            m_pendingDeleteNotes = new HashSet();
        }

        m_pendingDeleteNotes.add(noteId);

        fireSessionChange("pendingDelete");
    }

    /**
     * Creates the map on first use; a later call for the same id replaces the earlier text.
     */
    public void setPendingEditNote(String noteId, String text)
    {
        if (m_pendingEditNotes == null) 
        {
            m_pendingEditNotes = new HashMap();
        }

        m_pendingEditNotes.put(noteId, text);

        fireSessionChange("pendingEdit");
    }

    public void unmarshall(byte[] archive)
    {
        DataBlobStream stream;

        stream = new DataBlobStream(archive);

        m_notes = (BusinessNote[])stream.readDataBlobArray("notes", BusinessNote.class);
        m_pendingAddNote = stream.readString("pendingAddNote");

        // Each pending map or set is rebuilt only if its id list was archived; otherwise the
        // current one stays as it was.
        if (stream.has("editTimestamps")) 
        {
            m_pendingEditNotes = new HashMap();

            String[] noteIds = stream.readStringArray("editTimestamps");

            for (String noteId : noteIds)
            {
                // Reads each text back under its own id, mirroring how marshall wrote it.
                m_pendingEditNotes.put(noteId, stream.readString(noteId));
            }
        }

        if (stream.has("deleteTimestamps")) 
        {
            m_pendingDeleteNotes = new HashSet();

            String[] noteIds = stream.readStringArray("deleteTimestamps");

            for (String noteId : noteIds)
            {
                m_pendingDeleteNotes.add(noteId);
            }
        }
    }
}
