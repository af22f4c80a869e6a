package com.rallerex.android.base;

import android.os.Environment;

import java.io.File;
import java.nio.FloatBuffer;

/**
 * Settings and shared geometry of the panorama engine. Points lie on spheres around the camera,
 * with yaw 0 towards -z and yaw 90 towards +x, as in ESGeometry.calculateTranslation.
 */
public class ESConstants {

	public enum TextureCompressedType {
		ETC,
		PVR,
		ATI,
		UNSUPPORT
	}

	/**
	 * Content environment. ESAPIServiceImpl picks its API server from it when the shared service is
	 * first created; ESPanoramaActivity sets it from its environment extra.
	 */
	public enum ESEnvironment {
		DEV,
		CONTENT_DEV,
		PROD
	}

	/** Compressed texture format that preview downloads are named for. */
	public static TextureCompressedType defaultType = TextureCompressedType.PVR;

	public static ESEnvironment environment = ESEnvironment.PROD;

	/** Directory of texture files named by relative path. */
	public static final String DEFAULT_TEXTURE_PATH = new File(Environment.getExternalStorageDirectory(), "rallerex").getPath();

	/**
	 * The camera's place over the panorama's ground point, in rig heights: slink positions are the
	 * transition translation less this offset, so they lie on the ground.
	 */
	public static final float[] DEFAULT_PANORAMA_LOCATION = { 0.0f, 1.0f, 0.0f };

	/** The S_32 tile points in one direct buffer, filled on first use. */
	public static FloatBuffer s_32fullTexturePoints;

	/** Preview sphere: 16 triangle strips of 34 points (x, y, z, s, t), s and t equirectangular. */
	public static final float[] s_previewTexturePoints = sphereStrips(16, 11.0f);

	/** Placeholder sphere: 32 rings of 31 points (x, y, z), drawn as points. */
	public static final float[] s_unloadedTexturePoints = pointRings(32, 31, 10.0f);

	/** Slink: a unit square on the ground as a 4-point strip (x, y, z, s, t), t = 0 ahead (-z). */
	public static final float[] s_slinkPoints = {
		-0.5f, 0.0f, 0.5f, 0.0f, 1.0f,
		0.5f, 0.0f, 0.5f, 1.0f, 1.0f,
		-0.5f, 0.0f, -0.5f, 0.0f, 0.0f,
		0.5f, 0.0f, -0.5f, 1.0f, 0.0f,
	};

	private static void putPoint(float[] out, int index, double yawDegrees, double pitchDegrees, float radius) {
		double yaw = Math.toRadians(yawDegrees);
		double pitch = Math.toRadians(pitchDegrees);
		out[index] = (float) (radius * Math.cos(pitch) * Math.sin(yaw));
		out[index + 1] = (float) (radius * Math.sin(pitch));
		out[index + 2] = (float) (-radius * Math.cos(pitch) * Math.cos(yaw));
	}

	// Strip i spans one band of latitude from the top; each column adds its upper and lower point.
	private static float[] sphereStrips(int divisions, float radius) {
		float[] points = new float[divisions * (divisions + 1) * 2 * 5];
		int n = 0;
		for (int strip = 0; strip < divisions; strip++) {
			for (int column = 0; column <= divisions; column++) {
				for (int row = strip; row <= strip + 1; row++) {
					putPoint(points, n, 360.0 * column / divisions, 90.0 - 180.0 * row / divisions, radius);
					points[n + 3] = (float) column / divisions;
					points[n + 4] = (float) row / divisions;
					n += 5;
				}
			}
		}
		return points;
	}

	private static float[] pointRings(int rings, int pointsPerRing, float radius) {
		float[] points = new float[rings * pointsPerRing * 3];
		int n = 0;
		for (int ring = 0; ring < rings; ring++) {
			for (int i = 0; i < pointsPerRing; i++) {
				putPoint(points, n, 360.0 * i / pointsPerRing, 90.0 - 180.0 * (ring + 0.5) / rings, radius);
				n += 3;
			}
		}
		return points;
	}
}
