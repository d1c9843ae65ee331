package com.cyrelor.base.command;

import com.fasterxml.jackson.databind.JsonNode;

public class FireCommand extends Command
{
	public interface FireListener
	{
		public void onFire();
	}

	public final String targetId;

	public FireCommand(String id, JsonNode commandNode)
	{
		super(id, commandNode);

		targetId = commandNode.path("target").path("id").asText();
	}

	@Override
	public long getDuration()
	{
		return 0;
	}

	@Override
	protected void rewind(ViewController view, boolean forward)
	{
		// Runs each time playback enters this command going forward; entering backward calls
		// finish, which does nothing. The target must be registered via setTargets.
		FireListener fireObj = (FireListener) view.targets.get(targetId);
		fireObj.onFire();
	}

	@Override
	protected void finish(ViewController view, boolean forward)
	{}

	@Override
	public long advance(ViewController view, long amount, boolean forward)
	{
		// Ends at once and passes the whole amount on, as the step has already counted it.
		return amount;
	}
}
