package com.galvedor.server.user;

import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.geo.LocationHistory;
import com.galvedor.server.geo.LocationsManager;
import com.galvedor.user.IAuthenticatedUser;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.geometry.Positions;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * A user of the server database, as signed in; one instance per user (see {@link UserAuthentication}).
 */
public class AuthenticatedUser implements IAuthenticatedUser {

	/**
	 * Name of the user detail holding the URL of the user's profile picture.
	 */
	public static final String PICTURE_URL_DETAIL = "profile.picture.url";

	/**
	 * Upper bound in pixels for both width and height. It limits the memory of each image drawn
	 * and cached.
	 */
	private static final int MAX_IMAGE_SIZE = 2048;
	/**
	 * Milliseconds, used for both the connect and the read of a picture URL.
	 */
	private static final int TIMEOUT = 10_000;

	/**
	 * Has no database entry and ID 0, and is shared by all callers.
	 */
	private static final AuthenticatedUser undefinedUser = new AuthenticatedUser(null, "?");

	/**
	 * The user standing in for one that is not found: no database entry, a placeholder picture.
	 */
	public static AuthenticatedUser getUndefinedUser() {
		return undefinedUser;
	}

	public final String userName;

	private final BasicUserInfo basicUserInfo;

	/** Encoded profile images by picture URL and size. */
	private final ConcurrentHashMap<String, byte[]> profileImages = new ConcurrentHashMap<>();

	AuthenticatedUser(BasicUserInfo basicUserInfo) {
		this(basicUserInfo, basicUserInfo.userName);
	}

	private AuthenticatedUser(BasicUserInfo basicUserInfo, String userName) {
		this.basicUserInfo = basicUserInfo;
		this.userName = userName;
	}

	/**
	 * The database information of the user, null for the undefined user.
	 */
	public BasicUserInfo getBasicUserInfo() {
		return basicUserInfo;
	}

	/**
	 * The locations this user's devices reported.
	 */
	public LocationHistory getLocationHistory() {
		return LocationsManager.getInstance().getLocationHistory(this);
	}

	@Override
	public long getID() {
		// 0 for the undefined user; the image URN provider maps 0 back to it.
		return basicUserInfo != null ? basicUserInfo.id : 0;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	/**
	 * Gets the profile picture as a JPEG image of the given size (cropped to fill it), served through its
	 * "user-profile-image" URN.
	 *
	 * @param quality the JPEG quality, 1 to 100.
	 * @param placeholder when the user has no picture: true to draw a placeholder, false to return null.
	 * @throws IOException if the picture can't be read.
	 */
	public RuntimeImageDefinition getProfileImage(int width, int height, int quality, boolean placeholder) throws IOException {
		// Renders and caches the bytes now, so an unreadable picture fails here rather than when
		// the URN is resolved.
		if (getProfileImageBytes(width, height, quality, placeholder) == null)
			return null;
		String urn = UserProfileImageURNProvider.toURN(getID(), width, height, quality, placeholder);
		return new RuntimeImageDefinition(urn, new ClientImageData(urn, "userProfileImage", width, height, width, height, 0, 0));
	}

	/**
	 * The profile picture encoded as JPEG, null if the user has none and no placeholder is asked for.
	 */
	byte[] getProfileImageBytes(int width, int height, int quality, boolean placeholder) throws IOException {
		// Checked before anything is drawn or cached. For example, 0x64 and 4096x64 both fail.
		if (width < 1 || height < 1 || width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE)
			throw new IOException("Invalid profile image size " + width + 'x' + height);
		if (quality < 1 || quality > 100)
			throw new IOException("Invalid profile image quality " + quality);
		String url = null;
		if (basicUserInfo != null) {
			Map<String, String> details = basicUserInfo.getDetails();
			if (details != null)
				url = details.get(PICTURE_URL_DETAIL);
		}
		if (url == null && !placeholder)
			return null;
		// Without a URL the placeholder key starts with "null", e.g. "null\t64x64\t80".
		String key = url + '\t' + width + 'x' + height + '\t' + quality;
		byte[] bytes = profileImages.get(key);
		// Two threads may render the same key at once; the later put replaces the earlier bytes.
		if (bytes == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Thumbnails.Builder<BufferedImage> builder = Thumbnails.of(url != null ? readPicture(url) : drawPlaceholder(width, height));
			// Centre cropping fills exactly width x height. RGB drops any alpha channel, which
			// JPEG can't store. Quality 80 becomes 0.8.
			builder.size(width, height).crop(Positions.CENTER).imageType(BufferedImage.TYPE_INT_RGB)
					.outputFormat("jpg").outputQuality(quality / 100.0).toOutputStream(out);
			bytes = out.toByteArray();
			profileImages.put(key, bytes);
		}
		return bytes;
	}

	private BufferedImage readPicture(String url) throws IOException {
		URLConnection connection;
		try {
			connection = new URI(url).toURL().openConnection();
		}
		catch (URISyntaxException | IllegalArgumentException e) {
			throw new IOException("Invalid profile picture URL of user \"" + userName + "\": " + url, e);
		}
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		BufferedImage image;
		try (InputStream in = connection.getInputStream()) {
			image = ImageIO.read(in);
		}
		// ImageIO.read returns null when no reader knows the format.
		if (image == null)
			throw new IOException("Unsupported image format of the profile picture of user \"" + userName + "\": " + url);
		return image;
	}

	/**
	 * A head and shoulders in white on a colour of the user's own.
	 */
	private BufferedImage drawPlaceholder(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The hue comes from the low 16 bits of the name's hash, so a user always gets the
			// same colour. For example, 32768 gives hue 0.5.
			g.setColor(Color.getHSBColor((userName.hashCode() & 0xFFFF) / 65536f, 0.35f, 0.75f));
			g.fillRect(0, 0, width, height);
			g.setColor(new Color(255, 255, 255, 210));
			// Shapes scale with the shorter side. For 100x60, d is 60 and the body ellipse runs
			// from y 36 to 78, so the image edge cuts it off as shoulders.
			double d = Math.min(width, height);
			double cx = width / 2.0;
			double cy = height / 2.0;
			g.fill(new Ellipse2D.Double(cx - d * 0.19, cy - d * 0.33, d * 0.38, d * 0.38));
			g.fill(new Ellipse2D.Double(cx - d * 0.36, cy + d * 0.1, d * 0.72, d * 0.7));
		}
		finally {
			g.dispose();
		}
		return image;
	}
}
