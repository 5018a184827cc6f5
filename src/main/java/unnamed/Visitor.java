/*
 * Interface whose single method receives an Observable.
 */
package unnamed;

public interface Visitor {
    void accept(Observable observable);
}
