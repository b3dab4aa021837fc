-- Schema derived from data/ + content/ (same DDL for assets/databases/transient.db [v9] and user.db [v8]).
-- All ids/flags/timestamps INTEGER: Query.filter() binds every value as TEXT, so INTEGER affinity is required for '=' to match.
-- Booleans stored 0/1 (ContentValues Boolean), dates = epoch ms (Date.getTime()).

-- ===== primary tables (_id = API id unless noted) =====
CREATE TABLE authors (
  _id INTEGER PRIMARY KEY, name TEXT, link TEXT, username TEXT, description TEXT, email TEXT,
  avatar_image_url TEXT, avatar_hash TEXT, hometown TEXT, blog_url TEXT, twitter TEXT,
  count_notes INTEGER DEFAULT 0, count_notemaps INTEGER DEFAULT 0, count_favorites INTEGER DEFAULT 0,
  count_following INTEGER DEFAULT 0, count_followed INTEGER DEFAULT 0, count_followed_notemaps INTEGER DEFAULT 0);
CREATE TABLE notes (
  _id INTEGER PRIMARY KEY, link TEXT, title TEXT, message TEXT, visibility TEXT, image_url TEXT,
  place_id INTEGER, latitude REAL, longitude REAL, created_at INTEGER, display_address TEXT,
  favoriters_count INTEGER DEFAULT 0, comments_count INTEGER DEFAULT 0, author_id INTEGER,
  has_external_media INTEGER DEFAULT 0, city TEXT, country TEXT, lang TEXT, content_type TEXT,
  implicit_title TEXT, thumbnail_url TEXT);
CREATE TABLE notemaps (
  _id INTEGER PRIMARY KEY, content_type TEXT, name TEXT, link TEXT, description TEXT, created_at INTEGER,
  last_note_added_at INTEGER, note_count INTEGER DEFAULT 0, author_id INTEGER, cover_image_url TEXT);
CREATE TABLE places (
  _id INTEGER PRIMARY KEY, name TEXT, link TEXT, address TEXT, latitude REAL, longitude REAL,
  neighborhood TEXT, city TEXT);
CREATE TABLE tags (_id INTEGER PRIMARY KEY, name TEXT, link TEXT);
CREATE TABLE comments (
  _id INTEGER PRIMARY KEY, note_id INTEGER, comment TEXT, created_at INTEGER, updated_at INTEGER,
  favoriters_count INTEGER DEFAULT 0, author_id INTEGER, author_username TEXT);
CREATE TABLE blog_features (_id INTEGER PRIMARY KEY, title TEXT, body TEXT, post_url TEXT, created_at INTEGER);
CREATE TABLE notepoints (_id INTEGER PRIMARY KEY, latitude REAL, longitude REAL);
CREATE TABLE news (
  _id INTEGER PRIMARY KEY, type INTEGER, category INTEGER, created_at INTEGER, user_api_id INTEGER,
  note_api_id INTEGER, followee_api_id INTEGER, notemap_api_id INTEGER, comment_api_id INTEGER,
  place_api_id INTEGER);
CREATE TABLE news_notes (
  _id INTEGER PRIMARY KEY, link TEXT, title TEXT, message TEXT, visibility TEXT, image_url TEXT,
  latitude REAL, longitude REAL, created_at INTEGER, display_address TEXT,
  favoriters_count INTEGER DEFAULT 0, comments_count INTEGER DEFAULT 0, has_external_media INTEGER DEFAULT 0,
  thumbnail_url TEXT, author_id INTEGER, category INTEGER, place_id INTEGER);
CREATE TABLE news_notemaps (
  _id INTEGER PRIMARY KEY, name TEXT, link TEXT, description TEXT, created_at INTEGER,
  last_note_added_at INTEGER, note_count INTEGER DEFAULT 0, author_id INTEGER, cover_image_url TEXT,
  category INTEGER);
-- destinations: _id is local, the API id lives in destination_id
CREATE TABLE destinations (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, destination_id INTEGER NOT NULL UNIQUE, name TEXT,
  sw_latitude REAL, sw_longitude REAL, ne_latitude REAL, ne_longitude REAL,
  image TEXT, image_height INTEGER, image_width INTEGER);
CREATE TABLE external_media (               -- one row per note (upsert key note_id)
  _id INTEGER PRIMARY KEY AUTOINCREMENT, note_id INTEGER NOT NULL UNIQUE, html TEXT, media_type INTEGER,
  provider_name TEXT, provider_icon TEXT, height INTEGER, width INTEGER, request_url TEXT, url TEXT,
  thumbnail_url TEXT, thumbnail_width INTEGER, thumbnail_height INTEGER);
CREATE TABLE notifications (                -- upsert key news_item_id
  _id INTEGER PRIMARY KEY AUTOINCREMENT, news_item_id INTEGER NOT NULL UNIQUE, actor_id INTEGER,
  api_id INTEGER, news_type TEXT, text TEXT);
-- search: a plain db.insert per search, REPLACE keeps the latest count
CREATE TABLE search (type INTEGER PRIMARY KEY ON CONFLICT REPLACE, count INTEGER);

-- ===== association / subset tables =====
-- No UNIQUE/index on list tables: queries have no ORDER BY, so rowid (= API) order must drive the scan,
-- callers clear them before refilling. Only assoc_notemap_note has no clear path, hence UNIQUE.
CREATE TABLE assoc_notemap_note (notemap_id INTEGER, note_id INTEGER, UNIQUE(notemap_id, note_id) ON CONFLICT IGNORE);
CREATE TABLE assoc_nearby_notes (note_id INTEGER);
CREATE TABLE assoc_nearby_notemaps (notemap_id INTEGER);
CREATE TABLE assoc_notable_notes (note_id INTEGER);
CREATE TABLE assoc_notable_notemaps (notemap_id INTEGER);
CREATE TABLE assoc_map_notes (note_id INTEGER);
CREATE TABLE assoc_location_notes (note_id INTEGER);
CREATE TABLE assoc_location_notemaps (notemap_id INTEGER);
CREATE TABLE assoc_search_notes (note_id INTEGER);
CREATE TABLE assoc_search_notemaps (notemap_id INTEGER);
CREATE TABLE assoc_search_places (place_id INTEGER);
CREATE TABLE assoc_search_authors (author_id INTEGER);
CREATE TABLE assoc_author_note_finder (author_id INTEGER, note_id INTEGER);
CREATE TABLE assoc_note_tag (note_id INTEGER, tag_id INTEGER);
CREATE TABLE assoc_author_followers (author_id INTEGER, follower_id INTEGER);
CREATE TABLE assoc_author_favorites (note_id INTEGER, author_id INTEGER);
CREATE TABLE assoc_author_favorite_comments (comment_id INTEGER, author_id INTEGER);
CREATE TABLE assoc_notemap_followed (notemap_id INTEGER, author_id INTEGER);
CREATE TABLE assoc_author_places (author_id INTEGER, place_id INTEGER);
CREATE TABLE assoc_destination_notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, destination_id INTEGER, note_id INTEGER);
CREATE TABLE assoc_destination_notemaps (_id INTEGER PRIMARY KEY AUTOINCREMENT, destination_id INTEGER, notemap_id INTEGER);
CREATE TABLE assoc_flagged_notes (note_id INTEGER);
CREATE TABLE assoc_note_recipients (note_id INTEGER, recipient_id INTEGER);
-- private_type: 1 personal, 2 sent, 3 received
CREATE TABLE private_notes_table (note_id INTEGER, private_type INTEGER);

-- ===== current-user tables =====
CREATE TABLE authentications (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, author_id INTEGER UNIQUE ON CONFLICT REPLACE,
  is_current INTEGER DEFAULT 0, token TEXT);
CREATE TABLE settings (
  author_id INTEGER PRIMARY KEY,
  email_leaves INTEGER, email_mentions INTEGER, email_comments INTEGER, email_follows INTEGER, email_favorites INTEGER,
  phone_leaves INTEGER, phone_mentions INTEGER, phone_comments INTEGER, phone_follows INTEGER, phone_favorites INTEGER,
  bump_into_notes_by_people_follow INTEGER);
CREATE TABLE user_authors_relationships (
  author_id INTEGER PRIMARY KEY, is_blocked INTEGER DEFAULT 0, is_blocking INTEGER DEFAULT 0,
  is_current_user INTEGER DEFAULT 0, is_followed INTEGER DEFAULT 0, is_following INTEGER DEFAULT 0);
CREATE TABLE user_notes_relationships (
  note_id INTEGER PRIMARY KEY, can_comment INTEGER DEFAULT 0, can_favorite INTEGER DEFAULT 0,
  is_favorited INTEGER DEFAULT 0, is_found INTEGER DEFAULT 0, is_unfound INTEGER DEFAULT 0);
CREATE TABLE user_notemaps_relationships (notemap_id INTEGER PRIMARY KEY, is_following INTEGER DEFAULT 0);
CREATE TABLE user_comments_relationships (
  comment_id INTEGER PRIMARY KEY, can_favorite INTEGER DEFAULT 0, is_favorited INTEGER DEFAULT 0);

-- optional join indexes (safe: not on the single-column list tables)
CREATE INDEX idx_notes_author ON notes(author_id);
CREATE INDEX idx_notemaps_author ON notemaps(author_id);
CREATE INDEX idx_comments_note ON comments(note_id);
CREATE INDEX idx_news_category ON news(category, created_at);
