/*
 * Implementations in this program return Unit.INSTANCE from run when they have no value to give
 * back.
 */
package action;

/**
 * One piece of work; callers that need no result ignore what run returns.
 */
public interface Action {
    Object run();
}
