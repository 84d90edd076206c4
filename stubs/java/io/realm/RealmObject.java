// Stand-in for Realm's io.realm.RealmObject: the base class of the app's model classes. The real
// library needs Android native code and a Gradle bytecode transformer; here a model is a plain
// object that the in-memory Realm stand-in keeps by reference.
package io.realm;

public abstract class RealmObject {
}
