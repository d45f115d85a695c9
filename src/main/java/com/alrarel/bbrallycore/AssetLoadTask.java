/*
 * Loads the game's textures, meshes, car physics data and fonts on a background thread into one
 * LoadResult, then hands that result to the game's renderer on the UI thread. doInBackground
 * stores the activity and runs loadAll, and each publishProgress call there reaches
 * onProgressUpdate, which appends the message to the activity's log. The steps run in a fixed
 * order because later steps reuse earlier results: the shared texture list, the wheel node and the
 * car mesh. view must be set before execute, since loadAll reads product ids from it.
 */
package com.alrarel.bbrallycore;

import android.opengl.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class AssetLoadTask
	extends AsyncTask<BBRallyCoreActivity, String, Object>
{
	
	/**
	 * Set on the background thread in doInBackground and read on the UI thread in onProgressUpdate
	 * and onPostExecute; cleared once the result is delivered.
	 */
	private BBRallyCoreActivity activity = null;
	
	// supplies the ids of the free/pro textures to load
	
	public PurchaseManager view = null;
	
	/**
	 * Runs on the UI thread for each publishProgress call; every call in this class passes one
	 * string, so only the first element is used.
	 */
	protected void onProgressUpdate(String... message)
	{
		activity.appendLog(message[0]);
	}
	
	/**
	 * Builds the texture from the named asset and appends it to result.textures, the list later
	 * passed to the Mesh.load calls; it returns the same texture so a caller such as the shadow
	 * step can keep it.
	 */
	private static Texture addTexture(BBRallyCoreActivity activity, LoadResult result, String assetName)
	{
		final Texture response = new Texture(activity, assetName);
		result.textures.add(response);
		return response;
	}
	
	/**
	 * Runs entirely on the background thread. Textures come first because the meshes are loaded
	 * with result.textures, and the wheel node is built before the car and the ghost car, which
	 * both take it. Between stages isCancelled is checked and null returned, so a cancel stops the
	 * work early. An IOException ends the loading; it is logged, and the result filled so far is
	 * returned.
	 */
	private LoadResult loadAll(BBRallyCoreActivity activity)
	{
		LoadResult result = new LoadResult();
		try
		{
			publishProgress("button textures\n");
			addTexture(activity, result, "buttons/common/up_normal_texture.dat");
			addTexture(activity, result, "buttons/common/up_active_texture.dat");
			addTexture(activity, result, "buttons/common/down_normal_texture.dat");
			addTexture(activity, result, "buttons/common/down_active_texture.dat");
			addTexture(activity, result, "buttons/common/left_normal_texture.dat");
			addTexture(activity, result, "buttons/common/left_active_texture.dat");
			addTexture(activity, result, "buttons/common/right_normal_texture.dat");
			addTexture(activity, result, "buttons/common/right_active_texture.dat");
			addTexture(activity, result, "buttons/common/yes_normal_texture.dat");
			addTexture(activity, result, "buttons/common/yes_active_texture.dat");
			addTexture(activity, result, "buttons/common/no_normal_texture.dat");
			addTexture(activity, result, "buttons/common/no_active_texture.dat");
			addTexture(activity, result, "buttons/ingame/flip_normal_texture.dat");
			addTexture(activity, result, "buttons/ingame/flip_active_texture.dat");
			addTexture(activity, result, "buttons/ingame/flag_normal_texture.dat");
			addTexture(activity, result, "buttons/ingame/flag_active_texture.dat");
			addTexture(activity, result, "buttons/ingame/handbrake_normal_texture.dat");
			addTexture(activity, result, "buttons/ingame/handbrake_active_texture.dat");
			addTexture(activity, result, "buttons/difficulty/easy_normal_texture.dat");
			addTexture(activity, result, "buttons/difficulty/easy_active_texture.dat");
			addTexture(activity, result, "buttons/difficulty/pro_normal_texture.dat");
			addTexture(activity, result, "buttons/difficulty/pro_active_texture.dat");
			addTexture(activity, result, "buttons/difficulty/nuts_normal_texture.dat");
			addTexture(activity, result, "buttons/difficulty/nuts_active_texture.dat");
			addTexture(activity, result, "buttons/track_select/select_normal_texture.dat");
			addTexture(activity, result, "buttons/track_select/select_active_texture.dat");
			
			publishProgress("title textures\n");
			addTexture(activity, result, "title_screen/bbrally_partA_texture.dat");
			addTexture(activity, result, "title_screen/bbrally_partB_texture.dat");
			addTexture(activity, result, "title_screen/play_normal_texture.dat");
			addTexture(activity, result, "title_screen/play_active_texture.dat");
			addTexture(activity, result, "title_screen/high_scores_normal_texture.dat");
			addTexture(activity, result, "title_screen/high_scores_active_texture.dat");
			addTexture(activity, result, "title_screen/credits_normal_texture.dat");
			addTexture(activity, result, "title_screen/credits_active_texture.dat");
			addTexture(activity, result, "confirm_exit/exit_bbrally_texture.dat");
			addTexture(activity, result, "confirm_quit/quit_race_texture.dat");
			if (isCancelled())
				return null;
			
			publishProgress("cloud texture\n");
			addTexture(activity, result, "bg/cloud-09-wrap_texture.dat");
			
			publishProgress("car texture\n");
			addTexture(activity, result, "car/golf_mk2_texture.dat");
			
			publishProgress("other car textures\n");
			addTexture(activity, result, "puff_texture.dat");
			addTexture(activity, result, "dash/speedo_texture.dat");
			addTexture(activity, result, "dash/speedo_mph_needle_texture.dat");
			addTexture(activity, result, "dash/speedo_rpm_needle_texture.dat");
			
			publishProgress("wheel texture\n");
			addTexture(activity, result, "car/wheel_texture.dat");
			
			publishProgress("shadow texture\n");
			// Kept in a local as well as in the list because the Car constructor takes it
			// directly.
			Texture shadowTexture = addTexture(activity, result, "car/shadow_texture.dat");
			if (isCancelled())
				return null;
			
			// free/pro textures:
			publishProgress("free vs pro textures\n");
			// A null array skips this stage; each id is used directly as an asset name for a
			// texture.
			String[] productIds = view.getProductIds();
			if (productIds != null)
			{
				for (int i = 0; i < productIds.length; ++i)
				{
					if (addTexture(activity, result, productIds[i]) == null)
					{
						Log.e("BBRally", "Could not load free/pro texture" + productIds[i]);
					}
				}
			}
			
			// LOAD MESHES
			publishProgress("cloud mesh\n");
			Mesh cloudMesh = new Mesh();
			InputStream cloudStream = activity.getAssets().open("bg/bg_model.dat");
			// The cloud, wheel, car and interior meshes get the texture list; the frontend mesh
			// below gets null for it.
			cloudMesh.load(cloudStream, null, result.textures);
			result.cloudNode = new SceneNode();
			result.cloudNode.mesh = cloudMesh;
			cloudStream.close();
			if (isCancelled())
				return null;
			
			publishProgress("frontend mesh\n");
			result.frontendMesh = new Mesh();
			InputStream frontendStream = activity.getAssets().open("frontend_mesh_model.dat");
			result.frontendMesh.load(frontendStream, null, null);
			frontendStream.close();
			if (isCancelled())
				return null;
			
			publishProgress("wheel mesh\n");
			InputStream wheelStream = activity.getAssets().open("car/wheel_model.dat");
			Mesh wheelMesh = new Mesh();
			wheelMesh.load(wheelStream, null, result.textures);
			wheelStream.close();
			if (isCancelled())
				return null;
			
			publishProgress("centering wheel mesh\n");
			// Centered in place before it is wrapped in the wheel node, so every user of that node
			// gets the centered mesh.
			wheelMesh.center();
			
			publishProgress("creating wheel object \n");
			// One wheel node is shared by the car and the ghost car rather than copied.
			SceneNode wheelObject = new SceneNode();
			wheelObject.mesh = wheelMesh;
			if (isCancelled())
				return null;
			
			publishProgress("car mesh\n");
			InputStream carStream = activity.getAssets().open("car/golf_model.dat");
			Mesh carMesh = new Mesh();
			carMesh.load(carStream, null, result.textures);
			carStream.close();
			if (isCancelled())
				return null;
			
			publishProgress("car interior\n");
			InputStream carInteriorStream = activity.getAssets().open("car/golf_interior_model.dat");
			Mesh carInteriorMesh = new Mesh();
			carInteriorMesh.load(carInteriorStream, null, result.textures);
			carInteriorStream.close();
			if (isCancelled())
				return null;
			
			publishProgress("car physi mesh\n");
			InputStream carPhysicalStream = activity.getAssets().open("car/golf_physical.dat");
			// readPhysicsMesh reads from the stream's current position; the stream is closed here,
			// not by the reader.
			PhysicsMesh carPhysicalMesh = readPhysicsMesh(carPhysicalStream);
			carPhysicalStream.close();
			if (isCancelled())
				return null;
			
			publishProgress("creating car object\n");
			// The same car mesh object is also passed to the ghost car below, so both draw it.
			Car car = new Car(carMesh, carPhysicalMesh, wheelObject, carInteriorMesh, shadowTexture);
			result.cars.add(car);
			if (isCancelled())
				return null;
			
			// Moves the car's transform up 2 units on y, then integrate is called once before the
			// car is handed over.
			Matrix.translateM(car.transform, 0, 0, 2, 0);
			car.integrate();
			if (isCancelled())
				return null;
			
			publishProgress("creating ghost car\n");
			result.ghostCar = new GhostCar(carMesh, wheelObject);
			if (isCancelled())
				return null;
			
			publishProgress("normal font\n");
			// Fonts are appended in order, so result.fonts holds the normal font first and the
			// hilite font second.
			FontRenderer normalFont = new FontRenderer();
			normalFont.loadGlyphs(activity, "font/normal/font_bluestone");
			result.fonts.add(normalFont);
			if (isCancelled())
				return null;
			
			publishProgress("hilite font\n");
			FontRenderer hiliteFont = new FontRenderer();
			hiliteFont.loadGlyphs(activity, "font/active/font_bluestone");
			result.fonts.add(hiliteFont);
			
		}
		catch (IOException e)
		{
			Log.e("BBRally", "General loader could not open file");
			e.printStackTrace();
			assert (false);
		}
		
		return result;
	}
	
	@Override
	protected Object doInBackground(BBRallyCoreActivity... activities)
	{
		// Only the first activity passed to execute is used.
		activity = activities[0];
		Object result = loadAll(activity);
		// Sent after loadAll returns, whatever it returned.
		publishProgress("finished background loading\n");
		return result;
	}
	
	/**
	 * Big-endian layout (ByteBuffer's default): int vertexCount, then 4 floats per vertex, the
	 * first going to mass and the next three to x, y, z with w set to 1. Then int
	 * collisionPointCount and 3 floats per collision point. For example, 10 vertices and 6
	 * collision points take 4 + 160 + 4 + 72 bytes.
	 * The caller closes the stream.
	 */
	private static PhysicsMesh readPhysicsMesh(InputStream in)
		throws IOException
	{
		PhysicsMesh result = new PhysicsMesh();
		DataInputStream dataInput = new DataInputStream(in);
		
		byte[] bytes = new byte[4];
		dataInput.readFully(bytes, 0, 4);
		result.vertexCount = ByteBuffer.wrap(bytes).asIntBuffer().get(0);
		
		// A negative vertexCount read from the file makes this allocation throw
		// NegativeArraySizeException; a count of zero reads no bytes and yields an empty array.
		bytes = new byte[result.vertexCount * 4 * 4];
		dataInput.readFully(bytes, 0, bytes.length);
		FloatBuffer floatBuffer = ByteBuffer.wrap(bytes).asFloatBuffer();
		int index = 0;
		result.vertices = new Transform[result.vertexCount];
		for (int i = 0; i < result.vertexCount; ++i)
		{
			result.vertices[i] = new Transform();
			result.vertices[i].mass = floatBuffer.get(index + 0);
			result.vertices[i].localPosition[0] = floatBuffer.get(index + 1);
			result.vertices[i].localPosition[1] = floatBuffer.get(index + 2);
			result.vertices[i].localPosition[2] = floatBuffer.get(index + 3);
			// w is set to 1 so each vertex is a homogeneous point, matching VectorMath's
			// convention.
			result.vertices[i].localPosition[3] = 1;
			// Four floats per vertex: vertex 2 reads floats 8 to 11, mass from 8 and x, y, z from
			// 9 to 11.
			index += 4;
		}
		
		bytes = new byte[4];
		dataInput.readFully(bytes, 0, 4);
		result.collisionPointCount = ByteBuffer.wrap(bytes).asIntBuffer().get(0);
		
		bytes = new byte[result.collisionPointCount * 3 * 4];
		dataInput.readFully(bytes, 0, bytes.length);
		floatBuffer = ByteBuffer.wrap(bytes).asFloatBuffer();
		index = 0;
		result.collisionPoints = new CollisionPoint[result.collisionPointCount];
		for (int i = 0; i < result.collisionPointCount; ++i)
		{
			result.collisionPoints[i] = new CollisionPoint();
			result.collisionPoints[i].localPosition[0] = floatBuffer.get(index + 0);
			result.collisionPoints[i].localPosition[1] = floatBuffer.get(index + 1);
			result.collisionPoints[i].localPosition[2] = floatBuffer.get(index + 2);
			result.collisionPoints[i].localPosition[3] = 1.0f;
			// Three floats per point: point 2 reads floats 6 to 8, and w is fixed at 1.
			index += 3;
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		// loadAll returns null only after a cancel, and a cancelled AsyncTask calls onCancelled
		// instead of this, so loadResult is a real result here.
		LoadResult loadResult = (LoadResult) result;
		
		if (activity != null)
		{
			// A finishing activity gets no view switch, but the references below are still
			// dropped.
			if (!activity.isFinishing())
			{
				activity.appendLog("Finished background loading\n");
				activity.appendLog("Switching to GLSurfaceView\n");
				// Without a game view the result is not applied to any renderer.
				if (activity.game != null)
				{
					// The game view replaces the loading log as the content view and takes focus,
					// including in touch mode.
					activity.setContentView(activity.game);
					activity.game.requestFocus();
					activity.game.setFocusableInTouchMode(true);
					
					// The license state is set before applyLoadResult so it is in place when the
					// renderer takes the result.
					activity.game.renderer.licenseState = activity.license;
					activity.game.renderer.applyLoadResult(loadResult);
					
					// Once the renderer has the result, these fields are cleared so this
					// LoadResult object no longer references the assets.
					loadResult.textures = null;
					loadResult.cars = null;
					loadResult.fonts = null;
					loadResult.ghostCar = null;
					loadResult.frontendMesh = null;
					loadResult.cloudNode = null;
				}
			}
			// Dropping the activity and purchase manager lets them be collected even while this
			// task object is still referenced.
			activity = null;
			view = null;
		}
	}
}
