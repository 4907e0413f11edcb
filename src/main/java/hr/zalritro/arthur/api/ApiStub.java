/*
 * Declares an empty final class with no fields or methods.
 */
package hr.zalritro.arthur.api;

public final class ApiStub {
}
