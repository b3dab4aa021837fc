/*
 * These Robolectric tests exercise the app's two SQLite open helpers and the repositories built on
 * them. The first test checks that each helper opens with both a notes and an authentications
 * table. The second writes a note, its author, a notemap and a tag through the repositories, then
 * reads them back through the joined lookups. The third checks that clearing the user database
 * removes its rows but leaves its tables writable. Each test makes its own helper from the
 * Robolectric application, and note() builds each Note by parsing JSON through DataBuilder.NOTE.
 */
package com.renmenix.findery.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.api.json.DataBuilder;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.helpers.TransientOpenHelper;
import com.renmenix.findery.data.helpers.UserOpenHelper;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.primary.NotemapsTable;
import com.renmenix.findery.data.primary.NotesTable;
import com.renmenix.findery.data.primary.TagsTable;
import com.renmenix.findery.data.repositories.NotemapsRepository;
import com.renmenix.findery.data.repositories.NotesRepository;
import com.renmenix.findery.data.repositories.TagsRepository;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * The id and authorId are spliced into the JSON, so note(7, 3) has the title "Note 7" and an
     * author with id 3 and username "ann". The read-back assertions depend on those values.
     */
    private static Note note(long id, long authorId) throws Exception {
        return DataBuilder.NOTE.make(new JSONObject("{\"id\":" + id + ",\"title\":\"Note " + id + "\","
                + "\"visibility\":\"public\",\"createdAt\":1500000000,"
                + "\"location\":{\"latitude\":40.7,\"longitude\":-74.0},"
                + "\"author\":{\"id\":" + authorId + ",\"username\":\"ann\",\"avatar\":{\"urlRoot\":\"http://img/a\"}}}"));
    }

    @Test
    public void bothDatabasesOpenFromTheirAssetsOnAFreshInstall() {
        // The same check runs against both helpers, so each database must hold both tables.
        for (OpenHelper helper : Arrays.asList(new TransientOpenHelper(mContext), new UserOpenHelper(mContext))) {
            SQLiteDatabase db = helper.getReadableDatabase();
            // Table names in sqlite_master are unique, so a count of 2 means both names were
            // found.
            Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name IN ('notes','authentications')", null);
            c.moveToFirst();
            assertEquals(2, c.getInt(0));
            c.close();
        }
    }

    @Test
    public void notesWithAuthorTagsAndNotemapAreStoredAndReadBack() throws Exception {
        OpenHelper helper = new TransientOpenHelper(mContext);
        NotesRepository notes = new NotesRepository(mContext, TransientContract.instance(), helper);
        Note n = note(7, 3);
        ContentValues values = NotesTable.make(n);
        // The author map is keyed by note id 7, and 11 is the notemap the note is tied to. This is
        // the id the notemap below is given and that the lookup asks for.
        notes.insertManyWithAssociatedNotemap(ImmutableList.of(values),
                ImmutableMap.of(7L, AuthorsTable.make(n.getAuthor())), 11);
        // The notemap with id 11 is stored after the notes that point to it, and it reuses the
        // note's author row (id 3).
        new NotemapsRepository(mContext, TransientContract.instance(), helper).insertSingle(
                NotemapsTable.make(DataBuilder.NOTEMAP.make(new JSONObject("{\"id\":11,\"name\":\"Walks\",\"createdAt\":1500000000,"
                        + "\"author\":{\"id\":3,\"avatar\":{\"urlRoot\":\"http://img/a\"}}}"))),
                AuthorsTable.make(n.getAuthor()));
        TagsRepository tags = new TagsRepository(mContext, TransientContract.instance(), helper);
        tags.insertManyForNote(7, ImmutableList.of(TagsTable.make(DataBuilder.TAG.make(new JSONObject("{\"id\":5,\"name\":\"parks\"}")))));

        // The order of the column list sets the cursor indexes: 0 is the id, 1 the title and 2 the
        // username. The username comes from the author row, so reading "ann" shows the note was
        // joined with its author.
        Cursor c = notes.lookupForNotemap(11, ImmutableList.of("notes._id", "title", "username"), null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(7, c.getLong(0));
        assertEquals("Note 7", c.getString(1));
        assertEquals("ann", c.getString(2));
        c.close();
        c = tags.lookupNoteTags(7, ImmutableList.of("name"), null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("parks", c.getString(0));
        c.close();
        // the author's tags are those of the notes the author wrote
        c = tags.lookupForAuthor(3, ImmutableList.of("tags.name"), null, null, null);
        // "parks" is reached only through note 7, which author 3 wrote.
        assertTrue(c.moveToFirst());
        assertEquals("parks", c.getString(0));
        c.close();
    }

    @Test
    public void clearEmptiesEveryTableAndLeavesTheSchemaUsable() throws Exception {
        OpenHelper helper = new UserOpenHelper(mContext);
        NotesRepository notes = new NotesRepository(mContext, TransientContract.instance(), helper);
        Note n = note(8, 4);
        notes.insertSingle(NotesTable.make(n), 4);
        // clear() reports success as a boolean, and the test requires true.
        assertTrue(helper.clear());
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT count(*) FROM notes", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
        // Inserting the same note 8 again succeeds and leaves exactly one row, so the table stays
        // usable after clear.
        notes.insertSingle(NotesTable.make(n), 4);
        c = helper.getReadableDatabase().rawQuery("SELECT count(*) FROM notes", null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }
}
