/*
 * Keeps one process-wide instance that fetches the Firebase instance-ID token and subscribes the
 * app to messaging topics. Both calls are asynchronous and their results arrive in completion
 * listeners, so getToken returns null until a logToken call has completed successfully.
 */
package pl.braralix.mobiledirect.services.firebase;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import pl.braralix.mobiledirect.R;

public class FirebaseMessagingManager
{
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile FirebaseMessagingManager _instance;
	private String _token;

	public static FirebaseMessagingManager getInstance()
	{
		if (_instance == null)
		{
			synchronized (FirebaseMessagingManager.class)
			{
				if (_instance == null)
				{
					_instance = new FirebaseMessagingManager();
				}
			}
		}

		return (_instance);
	}

	public String getToken()
	{
		return _token;
	}

	public void logToken()
	{
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
		{
			@Override
			public void onComplete(@NonNull Task<InstanceIdResult> task)
			{
				// A failed task leaves any earlier token in place.
				if (!task.isSuccessful())
					return;

				InstanceIdResult instanceIdResult = task.getResult();
				if (instanceIdResult != null)
				{
					_token = instanceIdResult.getToken();
				}
			}
		});
	}

	public void subscribe(@Nullable final Context context, @NonNull String topic)
	{
		FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>()
		{
			@Override
			public void onComplete(@NonNull Task<Void> task)
			{
				// With a null context the subscription still goes ahead, but no toast is shown.
				if (context != null)
				{
					String msg = context.getString(R.string.msg_subscribed);

					if (!task.isSuccessful())
					{
						msg = context.getString(R.string.msg_subscribe_failed);
					}

					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
