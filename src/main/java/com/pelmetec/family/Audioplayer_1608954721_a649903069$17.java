package com.pelmetec.family;

final class Audioplayer_1608954721_a649903069$17
    implements TrackInfoListener
{

  Audioplayer_1608954721_a649903069$17(Audioplayer_1608954721_a649903069 audioplayer, AudioItem audioitem)
  {
    outer = audioplayer;
    item = audioitem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackinfo)
  {
    // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
    outer.removeDialog(3);
    Audioplayer_1608954721_a649903069.access$5300(outer);
    outer.infoTitle = item.title;
    if (trackinfo != null) {
      outer.infoArtist = trackinfo.artist;
      outer.infoAlbum = trackinfo.album;
      outer.infoGenre = trackinfo.genre;
    } else {
      // A missing track info gives empty strings rather than nulls for artist, album and genre.
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }
    outer.infoComment = "";
    outer.infoDescription = item.description;
    Audioplayer_1608954721_a649903069.access$5100(outer);
    // The flag is set before showing dialog 2.
    outer.infoDialogRequested = true;
    Audioplayer_1608954721_a649903069.access$5500(outer);
    outer.showDialog(2);
  }

  final Audioplayer_1608954721_a649903069 outer;
  final AudioItem item;
}
