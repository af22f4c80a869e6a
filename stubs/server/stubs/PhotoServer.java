/*
 * Stands in for the photo upload API (yup_url, DebugSettings.yupUrl; YupTask and the photo tasks)
 * and for the image hosts: the photo CDN (photos_cdn_url_default, DebugSettings.cdnUrl) and the
 * full_image_path / avatar_url / banner addresses the other stand-ins hand out.
 *
 * Photo API (all but the reads need oauth_token or access_token):
 * PUT    blob body=image bytes caption [ypc..] -> photo {id, image_path, caption, user_id, created_at,
 *        blob_media_type, state, full_image_path} (BusinessPhoto.parse); 400 empty body, 401
 * POST   blob/{id} ext_type=ypid ext_id caption -> photo, now shown with that business; 404, 403
 * GET    blob/ypid/{ypid} limit offset -> {relations [photo]} (user uploads first, then the data set)
 * GET    blob/count/ypid/{ypid} -> {<ypid>: {count}}
 * POST   blob/{id}/ypid/{ypid}/report [reason] -> the owner's report deletes the photo, anyone
 *        else's flags it (a data-set photo of that business too) -> {message}; 404
 * PUT    media/{id}/profile -> photo; the user's avatar_url now points at it
 * GET    media/reviews ids[] limit -> {<review id>: {images [photo]}}
 * PUT    business/{ypid}/images body=image bytes (the older screens' upload, stored as that user's
 *        photo of the business) | GET business/{ypid}/images -> [photo] of the business; 401, 400
 * POST   business/{ypid}/images/{id}/flag comment -> the photo's flag_count goes up -> {message}; 404
 * POST   business/{ypid}/images/{id}/hide -> the owner's photo leaves the business -> {message}; 401, 403, 404
 * Image host: GET cdn/{id}[_W[xH]][_crop][.jpg] -> the uploaded bytes, or for a data-set photo,
 * TripAdvisor photo (TripAdvisorServer) or banner a generated PNG of W x H (default 400 x 300) in a
 * colour taken from the id; 404 otherwise.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class PhotoServer {
    private static final Pattern IMAGE = Pattern.compile("([^_/]+?)(?:_(\\d+)(?:x(\\d+))?)?(?:_crop)?(?:\\.jpg)?");

    private PhotoServer() {
    }

    private static Store store() {
        return StubServer.store;
    }

    static void handleApi(StubServer.Req r) throws IOException {
        String[] s = r.path.split("/");
        if (r.path.equals("blob") && r.method.equals("PUT")) upload(r);
        else if (s.length == 3 && s[0].equals("blob") && s[1].equals("ypid")) relations(r, s[2]);
        else if (s.length == 4 && s[0].equals("blob") && s[1].equals("count")) count(r, s[3]);
        else if (s.length == 5 && s[0].equals("blob") && s[4].equals("report")) report(r, s[1], s[3]);
        else if (s.length == 2 && s[0].equals("blob")) link(r, s[1]);
        else if (s.length == 3 && s[0].equals("media") && s[2].equals("profile")) avatar(r, s[1]);
        else if (r.path.equals("media/reviews")) reviewImages(r);
        else if (s.length == 3 && s[0].equals("business") && s[2].equals("images")) businessImages(r, s[1]);
        else if (s.length == 5 && s[0].equals("business") && s[2].equals("images") && s[4].matches("flag|hide")) flagOrHide(r, s[1], s[3], s[4]);
        else r.error(404, "not_found", "No such photo resource: " + r.method + " " + r.path);
    }

    private static void upload(StubServer.Req r) throws IOException {
        Map<String, Object> p = stored(r);
        if (p != null) r.json(Listings.photo(r, p));
    }

    private static void businessImages(StubServer.Req r, String ypid) throws IOException {
        Map<String, Object> b = ConsumerApi.business(r, ypid);
        if (b == null) return;
        if (r.method.equals("PUT")) {
            Map<String, Object> p = stored(r);
            if (p == null) return;
            synchronized (store()) {
                p.put("ext_type", "ypid");
                p.put("ext_id", ypid);
            }
        }
        r.json(Listings.photos(r, b));
    }

    /** flag: anyone adds a flag to a photo of the business; hide: its owner takes it off the business. */
    private static void flagOrHide(StubServer.Req r, String ypid, String id, String action) throws IOException {
        Map<String, Object> b = ConsumerApi.business(r, ypid);
        if (b == null) return;
        Map<String, Object> p = store().photo(id);
        if (p == null || !ypid.equals(p.get("ext_id")) || Boolean.TRUE.equals(p.get("deleted"))) p = null;
        for (Object ph : Json.arr(b.get("photos"))) if (p == null && id.equals(Json.obj(ph).get("id"))) p = Json.obj(ph);
        if (p == null) {
            r.error(404, "photo_not_found", "No photo " + id + " of " + ypid);
            return;
        }
        if (action.equals("hide") && own(r, id) == null) return;
        synchronized (store()) {
            if (action.equals("flag")) {
                flag(p);
            } else {
                p.remove("ext_id");
                p.remove("ext_type");
                p.put("state", "hidden");
            }
        }
        r.json(Json.of("message", action.equals("flag") ? "Thanks, we'll review this photo." : "Photo removed.", "id", id));
    }

    private static void flag(Map<String, Object> p) {
        p.put("flag_count", (p.get("flag_count") == null ? 0 : ((Number) p.get("flag_count")).intValue()) + 1);
    }

    /** The request's image kept as the signed-in user's photo; null once 401 or 400 is answered. */
    private static Map<String, Object> stored(StubServer.Req r) throws IOException {
        Map<String, Object> me = r.requireUser();
        if (me == null) return null;
        if (r.body.length == 0) {
            r.error(400, "empty_upload", "No image data.");
            return null;
        }
        String id = "u" + store().newId();
        Map<String, Object> p = Json.of("id", id, "image_path", id, "caption", r.param("caption"), "user_id", me.get("id"),
                "user_type", "YPmobile", "blob_media_type", "image", "state", "public",
                "created_at", ZonedDateTime.now().format(Listings.IMAGE_TIME), "updated_at", ZonedDateTime.now().format(Listings.IMAGE_TIME));
        p.put("bytes", r.body);
        p.put("content_type", r.ex.getRequestHeaders().getFirst("Content-Type"));
        synchronized (store()) {
            store().photos.add(p);
        }
        return p;
    }

    /** The photo if the requester may change it; otherwise answers 401/403/404 and returns null. */
    private static Map<String, Object> own(StubServer.Req r, String id) throws IOException {
        Map<String, Object> me = r.requireUser();
        if (me == null) return null;
        Map<String, Object> p = store().photo(id);
        if (p == null) {
            r.error(404, "photo_not_found", "No photo " + id);
            return null;
        }
        if (!String.valueOf(p.get("user_id")).equals(String.valueOf(me.get("id")))) {
            r.error(403, "forbidden", "This is not your photo.");
            return null;
        }
        return p;
    }

    private static void link(StubServer.Req r, String id) throws IOException {
        Map<String, Object> p = own(r, id);
        if (p == null) return;
        String ypid = r.param("ext_id");
        if (ConsumerApi.business(r, ypid) == null) return;
        synchronized (store()) {
            p.put("ext_type", "ypid");
            p.put("ext_id", ypid);
            if (r.param("caption") != null) p.put("caption", r.param("caption"));
            if (r.param("rating_id") != null) p.put("rating_id", r.param("rating_id"));
        }
        r.json(Listings.photo(r, p));
    }

    private static void relations(StubServer.Req r, String ypid) throws IOException {
        Map<String, Object> b = ConsumerApi.business(r, ypid);
        if (b == null) return;
        List<Object> all = Listings.photos(r, b);
        int o = Math.max(0, r.intParam("offset", 0)), limit = r.intParam("limit", all.size());
        r.json(Json.of("relations", all.subList(Math.min(o, all.size()), Math.min(all.size(), o + Math.max(0, limit))), "total_count", all.size()));
    }

    private static void count(StubServer.Req r, String ypid) throws IOException {
        Map<String, Object> b = ConsumerApi.business(r, ypid);
        if (b != null) r.json(Json.of(ypid, Json.of("count", Listings.photos(r, b).size())));
    }

    private static void report(StubServer.Req r, String id, String ypid) throws IOException {
        Map<String, Object> me = r.requireUser();
        if (me == null) return;
        Map<String, Object> p = store().photo(id);
        Map<String, Object> b = store().businesses.get(ypid);
        for (Object ph : b == null ? List.of() : Json.arr(b.get("photos"))) if (p == null && id.equals(Json.obj(ph).get("id"))) p = Json.obj(ph);
        if (p == null) {
            r.error(404, "photo_not_found", "No photo " + id);
            return;
        }
        synchronized (store()) {
            if (String.valueOf(p.get("user_id")).equals(String.valueOf(me.get("id")))) {
                p.put("deleted", true);
                p.put("state", "deleted");
            } else {
                flag(p);
            }
        }
        r.json(Json.of("message", Boolean.TRUE.equals(p.get("deleted")) ? "Photo deleted." : "Thanks, we'll review this photo.", "id", id));
    }

    private static void avatar(StubServer.Req r, String id) throws IOException {
        Map<String, Object> p = own(r, id);
        if (p == null) return;
        Map<String, Object> me = r.user();
        me.put("avatar_url", r.base() + "/cdn/" + id + "_200x200_crop.jpg");
        r.json(Listings.photo(r, p));
    }

    private static void reviewImages(StubServer.Req r) throws IOException {
        Map<String, Object> out = Json.of();
        int limit = r.intParam("limit", 100);
        for (String rid : r.all("ids[]")) {
            List<Object> images = new ArrayList<>();
            synchronized (store()) {
                for (Map<String, Object> p : store().photos) {
                    if (rid.equals(p.get("rating_id")) && !Boolean.TRUE.equals(p.get("deleted")) && images.size() < limit) images.add(Listings.photo(r, p));
                }
            }
            out.put(rid, Json.of("images", images));
        }
        r.json(out);
    }

    static void handleImage(StubServer.Req r) throws IOException {
        Matcher m = IMAGE.matcher(r.path);
        if (!m.matches()) {
            r.error(404, "not_found", "No image " + r.path);
            return;
        }
        String id = m.group(1);
        Map<String, Object> p = store().photo(id);
        if (p != null && p.get("bytes") != null && !Boolean.TRUE.equals(p.get("deleted"))) {
            String type = (String) p.get("content_type");
            r.send(200, type == null || !type.startsWith("image/") ? "image/jpeg" : type, (byte[]) p.get("bytes"));
            return;
        }
        if (!known(id)) {
            r.error(404, "not_found", "No image " + id);
            return;
        }
        int w = m.group(2) == null ? 400 : Math.min(1600, Integer.parseInt(m.group(2)));
        int h = m.group(3) == null ? w * 3 / 4 : Math.min(1600, Integer.parseInt(m.group(3)));
        r.send(200, "image/png", png(Math.max(1, w), Math.max(1, h), id.hashCode()));
    }

    /** Whether the id is a data-set photo, a TripAdvisor photo or a home banner. */
    private static boolean known(String id) {
        for (Map<String, Object> b : store().businesses.values()) {
            for (Object ph : Json.arr(b.get("photos"))) if (id.equals(Json.obj(ph).get("id"))) return true;
        }
        for (Object banner : Json.arr(store().settings.get("homepage_banners"))) if (id.equals(Json.obj(banner).get("image_id"))) return true;
        return TripAdvisorServer.isPhoto(id);
    }

    /** A w x h PNG in one colour (RGB from the seed), with a darker band across the middle. */
    static byte[] png(int w, int h, int seed) throws IOException {
        byte r = (byte) (seed >> 16 | 0x40), g = (byte) (seed >> 8 | 0x40), b = (byte) (seed | 0x40);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 3 * w];
            for (int y = 0; y < h; y++) {
                boolean band = y > h / 3 && y < 2 * h / 3;
                for (int x = 0; x < w; x++) {
                    row[1 + 3 * x] = band ? (byte) ((r & 0xff) / 2) : r;
                    row[2 + 3 * x] = band ? (byte) ((g & 0xff) / 2) : g;
                    row[3 + 3 * x] = band ? (byte) ((b & 0xff) / 2) : b;
                }
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
