package wyvern.common.util;

/**
 * Doubly linked list used as a FIFO queue: addFirst puts items at the head and removeLast takes
 * them from the tail. size_ counts the stored elements.
 */
final class LinkedQueue {
  
  /**
   * Add an object to the head of the linked list
   *
   * @param obj - The new object
   */
  public final void addFirst(Object obj) {
    // head_ and tail_ are either both null or both set, so the empty test on head_ alone is
    // enough.
    size_++;
    
    if (head_ == null) {
      head_ = new Node(obj);
      tail_ = head_;
    } else {
      Node next = head_;
      head_ = new Node(obj);
      head_.setNext(next);
      next.setPrev(head_);
    }
  }


  /**
   * Remove an object from the tail of the linked list.
   *
   * @return The old object
   */
  public final Object removeLast() {
    // On an empty list, null is returned and size_ is left alone. A stored null looks the same to
    // the caller.
    if (head_ == null) {
      return null;
    } else { 
      Object data = null;
      size_--;

      // With one node left, both ends are cleared so the next addFirst starts a fresh list.
      if (head_ == tail_) {
	Node head = head_;

	head_ = null;
	tail_ = null;

	data = head.getData();	
      } else { 
	Node oldtail = tail_;
	// The new tail's next link is cut, so forward walks from head_ stop here.
	tail_ = tail_.getPrev();
	tail_.setNext(null);
	
	data = oldtail.getData();
      }

      return data;
    }
  }


  /**
   * Get the size of the linked list
   *
   * @return The size of the linked list
   */
  public final int size() {
    return size_;
  }



  /**
   * Remove a given object from the linked list.
   *
   * @param obj - The object to be removed
   * @return False if the object is not in the list
   */
  public final boolean remove(Object obj) {
    for (Node ptr = head_; ptr != null; ptr = ptr.getNext()) { 
      Object data = ptr.getData();

      if (data == null ? obj == null : data.equals(obj)) {
	Node next = ptr.getNext();
	Node prev = ptr.getPrev();
	
	if (prev == null) head_ = next; else prev.setNext(next);
	if (next == null) tail_ = prev; else next.setPrev(prev);
	size_--;
	return true;
      }
    }

    return false;
  }



  /**
   * List cell holding one element and links to its neighbours in both directions.
   */
  private final class Node {  
    public final Node getNext() {
      return next_;
    }


    public final void setNext(Node next) {
      next_ = next;
    }


    public final Node getPrev() {
      return prev_;
    }
    
    
    public final void setPrev(Node prev) {
      prev_ = prev;
    }


    public final Object getData() {
      return data_;
    }


    public final void setData(Object data) {
      data_ = data;
    }



    //constructors
    public Node() {}
    public Node(Object data) {
      this.data_ = data;
    }


    //member data
    Node next_;
    Node prev_;
    Object data_;
  }


  private final void print() {
    System.out.println("list contents:");

    for (Node ptr = head_; ptr != null; ptr = ptr.getNext()) { 
      System.out.println(ptr.getData());
    }
  }


  /**
   * The adds after the list is emptied check that it can be reused.
   */
  public static final void main(String args[]) {
    LinkedQueue list = new LinkedQueue();

    //adding elements
    list.addFirst("ddd");
    list.addFirst("ccc");
    list.addFirst("bbb");
    list.addFirst("aaa");
    list.print();

    //removing one element
    list.removeLast();
    list.print();

    //removing many elements.
    list.removeLast();
    list.removeLast();
    list.removeLast();
    list.print();

    //making sure that the list behaves after
    //removal of all elements
    list.addFirst("girl");
    list.addFirst("boy");
    list.addFirst("new");

    list.print();

    //removing one element
    list.removeLast();
    list.print();
  }

  
  //member declarations
  Node head_;
  Node tail_;
  int size_;
}
