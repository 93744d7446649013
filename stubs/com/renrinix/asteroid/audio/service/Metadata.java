// Stand-in for the head unit's SDK: track metadata.
package com.renrinix.asteroid.audio.service;

public class Metadata {
}
