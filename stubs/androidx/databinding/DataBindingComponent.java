/*
 * Stand-in for androidx.databinding's DataBindingComponent (databinding-runtime, not served): the
 * interface a component with instance binding adapters implements. The app has only static
 * binding adapters, so it declares no members; the generated bindings pass it along as is.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
