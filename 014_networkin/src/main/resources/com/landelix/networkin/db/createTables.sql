-- NetworkIn tables (schema NIN) in the server database, created by com.landelix.networkin.db.DBUtil when NIN.INVITATIONS
-- does not exist (see DBUtilities.createTables for the Derby/MySQL adjustments). Uids are IZS.USERS uids, times are
-- milliseconds since 1970-01-01 UTC.

-- Invitations: sent by the requesting user to the requested user, pending (status 0) or confirmed (status 1)
CREATE TABLE NIN.INVITATIONS (
   requestingUid  BIGINT NOT NULL,
   requestedUid   BIGINT NOT NULL,
   status         INTEGER DEFAULT 0 NOT NULL,
   created        BIGINT,
   PRIMARY KEY (requestingUid, requestedUid)
);

-- History events of a user: the text id (HistoryTextIdConstants) about a contact; user_name, entryTime and text hold
-- the free text entries of DBUtil.addHistoryEntry
CREATE TABLE NIN.HISTORY (
   uid            BIGINT,
   contactUid     BIGINT,
   textId         INTEGER,
   created        BIGINT,
   user_name      VARCHAR(80),
   entryTime      TIMESTAMP,
   text           VARCHAR(1024)
);

-- The two speakers of the event (Events: host and digital banquet)
INSERT INTO IZS.USERS (user_name, email, language) VALUES ('user.alpha@mail.example', 'user.alpha@mail.example', 'en');
INSERT INTO IZS.USERS (user_name, email, language) VALUES ('user.beta@mail.example', 'user.beta@mail.example', 'en');
INSERT INTO IZS.USER_DETAILS (uid, detail_name, detail_value)
   SELECT uid, 'nin.formattedname', 'Alpha Host' FROM IZS.USERS WHERE user_name = 'user.alpha@mail.example';
INSERT INTO IZS.USER_DETAILS (uid, detail_name, detail_value)
   SELECT uid, 'nin.headline', 'Host of the event' FROM IZS.USERS WHERE user_name = 'user.alpha@mail.example';
INSERT INTO IZS.USER_DETAILS (uid, detail_name, detail_value)
   SELECT uid, 'nin.formattedname', 'Beta Speaker' FROM IZS.USERS WHERE user_name = 'user.beta@mail.example';
INSERT INTO IZS.USER_DETAILS (uid, detail_name, detail_value)
   SELECT uid, 'nin.headline', 'Speaker of the digital banquet' FROM IZS.USERS WHERE user_name = 'user.beta@mail.example';
