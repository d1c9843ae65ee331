package com.cyrelor.base.command;

import com.fasterxml.jackson.databind.JsonNode;

public class NotifyCommand extends Command
{
	private final String targetId;

	public interface NotifyListener
	{
		public void onNotify();
	}

	public NotifyCommand(String id, JsonNode commandNode)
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
		// Runs each time playback enters this command going forward. The target must be registered
		// via setTargets and implement NotifyListener.
		NotifyListener notifyObj = (NotifyListener) view.targets.get(targetId);
		notifyObj.onNotify();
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
