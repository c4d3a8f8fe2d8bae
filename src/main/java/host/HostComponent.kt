/*
 * An empty class that carries no state and no behavior.
 */
package host

class HostComponent
