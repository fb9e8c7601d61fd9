/*
 * A List backed by a plain array whose length always equals the list size, so every add or remove
 * allocates a new array and copies all elements. get and set work directly on the array. The inner
 * iterator reads through get, so it sees the changes that its own remove makes.
 */
package com.miretra.util.keys;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ObjectArrayList extends AbstractList {

    private Object[] elements;

    public ObjectArrayList() {
        elements = new Object[0];
    }

    public ObjectArrayList(Collection c) {
        // toArray gives a new array, so later changes to the collection do not affect this list.
        this.elements = c.toArray();
    }

    public Object get(int index) {
        return elements[index];
    }

    public int size() {
        return elements.length;
    }

    public Iterator iterator() {
        return new ArrayIterator();
    }

    public Object set(int index, Object element) {
        Object result = elements[index];
        elements[index] = element;
        return result;
    }

    public boolean add(Object o) {
        // Grows by exactly one slot: with size 3, three elements are copied into a length-4 array
        // and o is stored at index 3.
        Object[] n = new Object[elements.length+1];
        System.arraycopy(elements, 0, n, 0, elements.length);
        n[elements.length] = o;
        elements = n;
        return true;
    }

    public void add(int index, Object element) {
        // copied into a resizable list, since Arrays.asList is fixed-size
        List list = new ArrayList(Arrays.asList(elements));
        // An index outside 0..size throws here, before elements is replaced, so the list stays
        // unchanged.
        list.add(index, element);
        elements = list.toArray();
    }

    public Object remove(int index) {
        List list = new ArrayList(Arrays.asList(elements));
        // As in add, a bad index throws before the backing array is swapped.
        Object result = list.remove(index);
        elements = list.toArray();
        return result;
    }

    private class ArrayIterator implements Iterator {

        int index = 0;

        public boolean hasNext() {
            return index<ObjectArrayList.this.size();
        }

        public Object next() {
            // After next returns get(k), index is k+1, so remove can find that element at index-1.
            index = index+1;
            return get(index-1);
        }

        public void remove() {
            // Removes the element last returned by next.
            ObjectArrayList.this.remove(index-1);
            // the following element has shifted into the removed slot
            index = index-1;
        }

    }

}
