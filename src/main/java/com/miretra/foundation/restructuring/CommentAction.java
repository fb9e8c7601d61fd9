/*
 * Undoable action that sets a comment on a model element, which it finds again through an
 * ElementRef so it can be replayed after being saved and reloaded. execute resolves the reference,
 * checks that the comment is allowed, remembers the element's old comment and annotates.
 * undoChanges puts the old comment back or clears it. writeParams and load store the comment and
 * source under a "params" child, and reset drops the resolved element and old comment, so execute
 * must run again before the next undo.
 */
package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementRef;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.navigatable.NavigatableItem;

import org.jdom.Element;

/**
 * <p>Description: Supports commenting a node</p>
 */
public class CommentAction extends Action {

  public static String TYPE_ID = "comment";

  private ElementRef source;
  private String comment = null;
  private Element2 node = null;
  /**
   * Set by execute; null means the element had no comment, and undo handles that case by clearing
   * the comment.
   */
  private String previousComment = null;

  /**
   * Restore from persisted action
   */
  CommentAction(Element element) {
    super(element);
    load();
  }

  CommentAction(Element2 target, String comment) {
    super(comment + " [" + target.getDisplayName(true) + "]");
    this.node = target;
    this.source = new ElementRef(target);
    this.comment = comment;
  }

  public void reset() {
    super.reset();
    node = null;
    previousComment = null;
  }

  public NavigatableItem getNavigatableItem() {
    return source.getItem();
  }

  public String getComment() {
    return comment;
  }

  public String getType() {
    return TYPE_ID;
  }

  public Element2 getSourceEntity() {
    return node;
  }

  protected Element writeParams(Element props) throws Exception {
    Element params = new Element("params");
    props.addContent(params);

    // The null comment is replaced in the field itself, so after saving, the action also validates
    // and executes with "<empty>".
    if (comment == null) {
      comment = "<empty>";
    }

    params.setAttribute("comment", comment);
    source.writeTo("source", params);

    return params;
  }

  public String validate() {
    if (source == null) {
      return "Source cannot be null";
    }
    if (comment == null) {
      return "Comment cannot be null";
    }
    return null;
  }

  void load() {
    Element params = element.getChild("params");
    comment = params.getAttributeValue("comment");
    source = new ElementRef(params, "source");
  }

  protected String execute(ModelComponent model, int mode) throws Exception {
    node = source.resolve(model, mode, false);

    if (node == null) {
      return "Source not found.";
    }

    // This check runs before previousComment is recorded, so a rejected comment leaves the undo
    // state untouched.
    if (!node.canAnnotate(comment)) {
      return "Invalid annotation: " + comment + ".";
    }

    previousComment = node.getComment();

    node.annotate(comment);

    return null;
  }

  public boolean equals(Object obj) {
    if (super.equals(obj)) {
      if (obj instanceof CommentAction) {

        boolean ret = false;
        // Two actions are equal only when both comments are non-null and match; the sources are
        // compared only when both are set. An object that passes super.equals but is not a
        // CommentAction counts as equal.
        if (comment != null && ((CommentAction)obj).comment != null) {
          ret = comment.equals(((CommentAction)obj).comment);
        }
        if (ret && source != null && ((CommentAction)obj).source != null) {
          ret = source.equals(((CommentAction)obj).source);
        }
        return ret;
      } else {
        return true;
      }
    } else {
      return false;
    }
  }


  protected String undoChanges(int mode, boolean virtual) throws Exception {
    if (node.isLocked()) {
      return "Cannot undo \"" + description + "\".";
    } else if (previousComment == null) {
      node.clearComment();
      return null;
    } else if (node.annotate(previousComment)) {
      return null;
    } else {
      return "Undo annotate failed.";
    }
  }
}
