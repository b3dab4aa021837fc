/*
 * Supplies one shared builder per model type, each forwarding a JSONObject to that type's
 * JSONObject constructor. The interpreters stay generic and receive the builder whose type matches
 * the handler's type parameter, so the same parsing path serves every model. Field parsing rules
 * live in the model constructors, not here.
 */
package com.renmenix.findery.api.json;

import com.renmenix.findery.api.data.Authentication;
import com.renmenix.findery.api.data.Author;
import com.renmenix.findery.api.data.BlogFeature;
import com.renmenix.findery.api.data.Comment;
import com.renmenix.findery.api.data.Data;
import com.renmenix.findery.api.data.Destinations;
import com.renmenix.findery.api.data.Flag;
import com.renmenix.findery.api.data.GreyKnoteImage;
import com.renmenix.findery.api.data.NewsItem;
import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.api.data.NotePoint;
import com.renmenix.findery.api.data.Notemap;
import com.renmenix.findery.api.data.Place;
import com.renmenix.findery.api.data.Settings;
import com.renmenix.findery.api.data.Tag;
import com.renmenix.findery.api.data.User;
import com.renmenix.findery.api.data.WeatherConditions;

import org.json.JSONObject;

/**
 * The shared type parameter ties a builder to the DataHandler and Interpreter it is passed with,
 * so a builder for one model cannot be paired with a handler for another without a compile error.
 */
public abstract class DataBuilder<T extends Data> {

    /**
     * ArrayInterpreter calls this once per array element and ObjectInterpreter once with the whole
     * "data" object; the argument is only the contents, never the enclosing response with its
     * meta, and the result goes straight to DataHandler.data.
     */
    public abstract T make(final JSONObject o);

    /**
     * Each constant below is an anonymous subclass held in a static final field, so every caller
     * shares one instance; none stores anything between calls, so reuse across requests carries no
     * leftover data.
     */
    public static final DataBuilder<Note> NOTE = new DataBuilder<Note>() {
        @Override
        public Note make(final JSONObject o) {
            return new Note(o);
        }
    };

    public static final DataBuilder<Notemap> NOTEMAP = new DataBuilder<Notemap>() {
        @Override
        public Notemap make(final JSONObject o) {
            return new Notemap(o);
        }
    };

    public static final DataBuilder<NotePoint> NOTEPOINT = new DataBuilder<NotePoint>() {
        @Override
        public NotePoint make(final JSONObject o) {
            return new NotePoint(o);
        }
    };

    /**
     * Like its siblings, make does no checks of its own; any validation or defaulting of fields
     * happens inside the model constructor it calls.
     */
    public static final DataBuilder<WeatherConditions> WEATHER_CONDITIONS = new DataBuilder<WeatherConditions>() {
        @Override
        public WeatherConditions make(final JSONObject o) {
            return new WeatherConditions(o);
        }
    };

    public static final DataBuilder<Author> AUTHOR = new DataBuilder<Author>() {
        @Override
        public Author make(final JSONObject o) {
            return new Author(o);
        }
    };

    public static final DataBuilder<Tag> TAG = new DataBuilder<Tag>() {
        @Override
        public Tag make(final JSONObject o) {
            return new Tag(o);
        }
    };

    public static final DataBuilder<Flag> FLAG = new DataBuilder<Flag>() {
        @Override
        public Flag make(final JSONObject o) {
            return new Flag(o);
        }
    };

    public static final DataBuilder<Comment> COMMENT = new DataBuilder<Comment>() {
        @Override
        public Comment make(final JSONObject o) {
            return new Comment(o);
        }
    };

    public static final DataBuilder<BlogFeature> BLOG_FEATURE = new DataBuilder<BlogFeature>() {
        @Override
        public BlogFeature make(final JSONObject o) {
            return new BlogFeature(o);
        }
    };

    public static final DataBuilder<Destinations> DESTINATIONS = new DataBuilder<Destinations>() {
        @Override
        public Destinations make(final JSONObject o) {
            return new Destinations(o);
        }
    };

    public static final DataBuilder<Authentication> AUTHENTICATION = new DataBuilder<Authentication>() {
        @Override
        public Authentication make(final JSONObject o) {
            return new Authentication(o);
        }
    };

    public static final DataBuilder<GreyKnoteImage> GREY_KNOTE_IMAGE = new DataBuilder<GreyKnoteImage>() {
        @Override
        public GreyKnoteImage make(final JSONObject o) {
            return new GreyKnoteImage(o);
        }
    };

    public static final DataBuilder<Settings> SETTINGS = new DataBuilder<Settings>() {
        @Override
        public Settings make(final JSONObject o) {
            return new Settings(o);
        }
    };

    public static final DataBuilder<NewsItem> NEWS_ITEM = new DataBuilder<NewsItem>() {
        @Override
        public NewsItem make(final JSONObject o) {
            return new NewsItem(o);
        }
    };

    /**
     * Builds the base Data type itself rather than a subclass, so it pairs with handlers and
     * interpreters typed to Data.
     */
    public static final DataBuilder<Data> DATA = new DataBuilder<Data>() {
        @Override
        public Data make(final JSONObject o) {
            return new Data(o);
        }
    };

    public static final DataBuilder<Place> PLACE = new DataBuilder<Place>() {
        @Override
        public Place make(final JSONObject o) {
            return new Place(o);
        }
    };

    public static final DataBuilder<User> USER = new DataBuilder<User>() {

        @Override
        public User make(JSONObject o) {
            return new User(o);
        }
    };

}
