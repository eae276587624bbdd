/*
 * Concrete subclass of BaseDialog that adds no members of its own.
 */
package unnamed

class DefaultDialog: BaseDialog() {
}
