package com.pelmetec.family;

final class Audioplayer_1608954721_a649903069$18
    implements Runnable
{

  Audioplayer_1608954721_a649903069$18(Audioplayer_1608954721_a649903069 audioplayer, AudioItem audioitem)
  {
    outer = audioplayer;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    // This path shows the info dialog with only the item's title and description, all other fields
    // empty.
    outer.removeDialog(3);
    Audioplayer_1608954721_a649903069.access$5300(outer);
    Audioplayer_1608954721_a649903069.access$5500(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoDescription = item.description;
    Audioplayer_1608954721_a649903069.access$5100(outer);
    outer.infoDialogRequested = true;
    outer.showDialog(2);
  }

  final Audioplayer_1608954721_a649903069 outer;
  final AudioItem item;
}
