package com.telmezo.lib.progress;

/**
 * Marks an object that stands for the progress of an operation (a future, a request entity).
 * It declares no method: each kind of provider exposes its progress in its own way, e.g.
 * SimulatedProgressProvider.getProgress().
 */
public interface ProgressProvider {

}
