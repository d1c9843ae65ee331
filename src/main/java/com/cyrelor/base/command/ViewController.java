/*
 * Plays a chain of steps forward or backward in wall-clock time, ten times faster in the fast
 * modes. The constructor reads every sequence into a Step and keeps only those reached by
 * following nextStepId from firstSequence. playForward(), playBackward(), pause() and resume()
 * only switch the playback state and the step index; update(), called repeatedly, turns the time
 * since the last call into a signed amount, clips it at the next mark through getAdvanceAmount(),
 * advances the current step and reports progress. Commands reach their objects through the targets
 * map, so setTargets() and setView() come before play.
 */
package com.cyrelor.base.command;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyrelor.base.views.RootView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
*  Plays a script of steps forward and backward over time, driving the RootView.
*/
public class ViewController
{
	public interface ProgressListener
	{
		public void onProgress(float progress, boolean fastSeek);
	}

	public interface NavigationListener
	{
		public void onNavigationComplete();
	}

	private enum PlaybackState
	{
		IDLE,
		FORWARD,
		FAST_FORWARD,
		BACKWARD,
		FAST_BACKWARD
	}

	/**
	 * With steps null, playBackward() never moves and playForward(), once a view is set, only
	 * reports progress 1.
	 */
	public static final ViewController EMPTY = new ViewController();

	private final Step[] steps;
	private PlaybackState state;
	private boolean forward;
	/**
	 * True only after pause() interrupts a running state; pause() while idle clears it, so
	 * resume() does nothing after a step has ended on its own.
	 */
	private boolean paused;
	private long lastTime;
	/**
	 * -1 before the first step; moves down by one each time backward play runs off a step's start.
	 */
	private int currentIndex;

	private RootView view;

	private ProgressListener progressListener;
	private NavigationListener navigationListener;

	/**
	 * Read by commands, which look up and cast the object named by their target id.
	 */
	HashMap<String, Object> targets;

	public void onStart()
	{}

	public void onStop()
	{}

	public void setTargets(HashMap<String, Object> targets)
	{
		this.targets = targets;
	}

	private ViewController()
	{
		steps = null;

		reset();
	}

	public ViewController(JsonNode scriptNode)
	{
		String stepId = scriptNode.path("firstSequence").asText();
		HashMap<String, Step> stepMap = new HashMap<String, Step>();

		Iterator<Map.Entry<String, JsonNode>> stepIt = scriptNode.path("sequences").fields();

		while (stepIt.hasNext())
		{
			Map.Entry<String, JsonNode> entry = stepIt.next();

			String sequenceId = entry.getKey();
			Step step = new Step(sequenceId, entry.getValue());

			stepMap.put(sequenceId, step);
		}

		// set the steps array
		Step[] chain = new Step[stepMap.size()];

		// populate the steps from the first (entry point) chained together
		// through their nextStepId values
		int i = 0;
		// Every nextStepId must name a sequence; the loop ends at a step whose next is null.
		for (; stepId != null; i++)
		{
			Step step = stepMap.get(stepId);

			chain[i] = step;
			stepId = step.nextStepId;
		}
		// Sequences the chain does not reach are left out.
		steps = Arrays.copyOf(chain, i);

		reset();
	}

	public void setView(RootView view)
	{
		this.view = view;
	}

	public void start(NavigationListener navigationListener, ProgressListener progressListener)
	{
		this.progressListener = progressListener;

		if (progressListener != null)
		{
			progressListener.onProgress(0f, false);
		}

		this.navigationListener = navigationListener;
	}

	public void reset()
	{
		state = PlaybackState.IDLE;
		forward = true;
		paused = false;
		currentIndex = -1;
	}

	public void restart()
	{
		reset();

		// A first step with a mark at 0 waits at its start, so progress 1 is reported instead of
		// starting play.
		if (steps != null && !steps[0].startsAtZero)
		{
			playForward();
		}
		else if (progressListener != null)
		{
			progressListener.onProgress(1f, false);
		}
	}

	public boolean playForward()
	{
		boolean didTransition = false;

		if (view != null)
		{
			if (steps != null)
			{
				lastTime = System.currentTimeMillis();

				switch (state)
				{
				case IDLE:
					// From IDLE there are three cases: resume an unfinished current step, begin
					// the next step, or, with no step left, stay idle and return false.
					if ((-1 < currentIndex && currentIndex < steps.length) && steps[currentIndex].isFinished(true) == false)
					{
						// the current step is unfinished, so it is resumed
					}
					else if (currentIndex + 1 < steps.length)
					{
						currentIndex++;
						steps[currentIndex].begin(this);
					}
					else
					{
						break;
					}
					// fall through
				case BACKWARD:
				case FAST_BACKWARD:
					state = PlaybackState.FORWARD;
					forward = true;

					view.invalidate();

					didTransition = true;
					break;
				case FORWARD:
					state = PlaybackState.FAST_FORWARD;

					view.invalidate();

					didTransition = true;
					break;
				case FAST_FORWARD:
					didTransition = true;
					break;
				}
			}
			else if (progressListener != null)
			{
				progressListener.onProgress(1f, false);
			}
		}

		return didTransition;
	}

	public boolean pause()
	{
		boolean didTransition = false;

		if (view != null)
		{
			switch (state)
			{
			case IDLE:
				paused = false;
				didTransition = true;
				break;
			default:
				paused = true;
				state = PlaybackState.IDLE;
				didTransition = true;
				break;
			}
		}

		return didTransition;
	}

	public boolean resume()
	{
		if (paused == false)
		{
			return false;
		}

		return forward ? playForward() : playBackward();
	}

	public boolean playBackward()
	{
		boolean didTransition = false;

		if (view != null && steps != null)
		{
			lastTime = System.currentTimeMillis();

			switch (state)
			{
			case IDLE:
				if ((-1 < currentIndex && currentIndex < steps.length) && steps[currentIndex].isFinished(false) == false)
				{
					// the current step is unfinished, so it is resumed
				}
				else if (currentIndex >= 0)
				{
					steps[currentIndex].end(this);
				}
				else
				{
					break;
				}
				// fall through
			case FORWARD:
			case FAST_FORWARD:
				state = PlaybackState.BACKWARD;
				forward = false;

				view.invalidate();

				didTransition = true;
				break;
			case BACKWARD:
				state = PlaybackState.FAST_BACKWARD;

				view.invalidate();

				didTransition = true;
				break;
			case FAST_BACKWARD:
				didTransition = true;
				break;
			}
		}

		return didTransition;
	}

	public boolean isIdle()
	{
		return state == PlaybackState.IDLE;
	}


	public void update()
	{
		if (state == PlaybackState.IDLE || currentIndex == -1)
		{
			return;
		}

		view.invalidate();

		long currentTime = System.currentTimeMillis();
		// Example: FAST_FORWARD with 16 ms since lastTime advances 160 ms; BACKWARD with the same
		// gap advances -16.
		long advanceAmount = currentTime - lastTime;

		if (advanceAmount <= 0)
		{
			return;
		}

		switch (state)
		{
		case FAST_FORWARD:
			advanceAmount *= 10;
			break;
		case BACKWARD:
			advanceAmount *= -1;
			break;
		case FAST_BACKWARD:
			advanceAmount *= -10;
			break;
		default:
			break;
		}

		Step currentStep = steps[currentIndex];
		boolean advanceForward = advanceAmount > 0;
		// A local flag that shadows the field; it only decides whether pause() is called below.
		boolean paused;

		long amount = currentStep.getAdvanceAmount(advanceAmount);
		// Any other value is the exact distance to a mark or bound, so only that much is advanced
		// and play pauses there.
		if (amount != Long.MAX_VALUE)
		{
			paused = true;
		}
		else
		{
			paused = false;
			amount = advanceAmount;
		}

		// advance the current step and get the next playback state
		if (currentStep.advance(this, amount, advanceForward) == false)
		{
			if (state == PlaybackState.BACKWARD || state == PlaybackState.FAST_BACKWARD)
			{
				// Backward play that ran off this step's start moves to the step before it; at the
				// first step the index becomes -1.
				currentIndex--;
			}

			state = PlaybackState.IDLE;

			// Navigation is reported only when a step ends moving forward and does not wait for an
			// advance action.
			if (advanceForward && currentStep.untilAdvance == false && navigationListener != null)
			{
				navigationListener.onNavigationComplete();
			}
		}

		lastTime = currentTime;

		if (paused == true)
		{
			pause();
		}

		if (progressListener != null)
		{
			if (currentIndex != -1)
			{
				progressListener.onProgress(steps[currentIndex].getProgress(),
						state == PlaybackState.FAST_FORWARD || state == PlaybackState.FAST_BACKWARD);
			}
			else
			{
				// With no current step left, progress is pinned to 1 or 0 by direction.
				progressListener.onProgress(advanceForward ? 1f : 0f, false);
			}
		}
	}
}
