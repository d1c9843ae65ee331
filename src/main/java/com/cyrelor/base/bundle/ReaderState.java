/*
 * Declares what a reader exposes: the current page id and content path, page names, container
 * views, sound players, the view controller, the viewport, the last error and flags for scalable,
 * finished and failed. All values come from implementations.
 */
package com.cyrelor.base.bundle;

import com.cyrelor.base.command.ViewController;
import com.cyrelor.base.element.Page;
import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.elements.SoundPlayer;

import java.util.LinkedList;

/**
 * Read-only accessors over a reader's loaded content, views, viewport, error and progress flags.
 */
public interface ReaderState {

    String getPageId();
    String getPath();
    LinkedList<String> getPageNames();
    LinkedList<ContainerView> getContainers();
    LinkedList<SoundPlayer> getSounds();
    ViewController getController();
    Page.Viewport getViewport();
    Throwable getError();

    boolean isScalable();
    boolean isFinished();
    boolean isFailed();
}
