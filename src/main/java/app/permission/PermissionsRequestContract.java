/*
 * Maps an array of Android permission names to a granted flag for each name, as an activity result
 * contract. Before launch, getSynchronousResult checks every permission and returns an immediate
 * result when all are already held, so no request screen is needed. Otherwise createIntent builds
 * the standard request-permissions intent, and parseResult later pairs the returned name and
 * grant-code arrays into the map.
 */
package app.permission;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

public final class PermissionsRequestContract extends ActivityResultContract {
	@Override
	public Intent createIntent(Context context, Object input) {
		return buildIntent(context, (String[]) input);
	}


	@Override
	public Map parseResult(int resultCode, Intent intent) {
		// -1 is Activity.RESULT_OK, so a cancelled or failed request yields an empty map rather
		// than a map of false values.
		if (resultCode != -1) {
			return Collections.emptyMap();
		}
		if (intent == null) {
			return Collections.emptyMap();
		}
		String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
		int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
		// Both arrays must be present. The loop pairs them by index and treats code 0
		// (PERMISSION_GRANTED) as true, e.g. names {CAMERA} with codes {-1} give {CAMERA=false}.
		if (grantResults != null && permissions != null) {
			Map result = new HashMap();
			int i = 0;
			for (int length = permissions.length; i < length; i++) {
				result.put(permissions[i], grantResults[i] == 0);
			}
			return result;
		}
		return Collections.emptyMap();
	}


	@Override
	public ActivityResultContract.SynchronousResult getSynchronousResult(Context context, Object input) {
		return checkPermissions(context, (String[]) input);
	}


	/**
	 * @see PermissionsRequestContract#createIntent(Context, Object)
	 */
	public Intent buildIntent(Context context, String[] input) {
		return buildRequestIntent(input);
	}


	/**
	 * Returns a result right away when every requested permission is already granted, else null.
	 *
	 * @param input the requested permissions
	 */
	public ActivityResultContract.SynchronousResult checkPermissions(Context context, String[] input) {
		// Null or empty input is answered at once with an empty map, so nothing is launched.
		if (input == null || input.length == 0) {
			return new ActivityResultContract.SynchronousResult(Collections.emptyMap());
		}
		boolean allGranted = true;
		ArrayMap result = new ArrayMap();
		for (String input1 : input) {
			boolean granted = ContextCompat.checkSelfPermission(context, input1) == 0;
			result.put(input1, granted);
			if (!granted) {
				allGranted = false;
			}
		}
		// One denied permission makes the result null, which tells the caller to launch the
		// request intent for the whole array.
		if (allGranted) {
			return new ActivityResultContract.SynchronousResult(result);
		}
		return null;
	}


	static Intent buildRequestIntent(String[] input) {
		return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
				.putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
	}
}
