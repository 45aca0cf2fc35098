package com.pelmetec.family;

final class Audioplayer_1608954721_a649903069$16
    implements PlaylistLoadTask.PlaylistListener
{

  Audioplayer_1608954721_a649903069$16(Audioplayer_1608954721_a649903069 audioplayer, AudioItem audioitem)
  {
    outer = audioplayer;
    item = audioitem;
  }

  @Override
  public final void onLoaded(LoadResult loadresult)
  {
    Audioplayer_1608954721_a649903069.access$3300(outer, item, loadresult);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only error codes -3 and -1 record the message; other codes are ignored here.
    if(i == -3 || i == -1)
      outer.lastErrorMessage = s;
  }

  final Audioplayer_1608954721_a649903069 outer;
  final AudioItem item;
}
