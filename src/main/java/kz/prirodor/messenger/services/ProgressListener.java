/*
 * Callback through which file transfer threads receive progress and return a boolean.
 */
package kz.prirodor.messenger.services;

interface ProgressListener
{
    boolean updateProgress(Integer newProgress);
}
